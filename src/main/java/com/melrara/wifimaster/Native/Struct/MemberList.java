/*
 * Holds a list of members plus summary values for one group. loadMembers rebuilds the members list
 * from a JSON array and drops earlier entries first, while score, count, apId and commentCount are
 * set by callers directly.
 */
package com.melrara.wifimaster.Native.Struct;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MemberList {
    public ArrayList<Member> members = new ArrayList<Member>();
    public double score;
    public int count;
    public String apId;
    public int commentCount;

    public class Member {
        public String nickName;
        public String userId;
        public String avatarUrl;
        public int star;
        public int type;
        public int count;
    }

    public void loadMembers(JSONArray array) {
        members.clear();

        for (int i=0; i<array.length(); ++i) {
            JSONObject item = array.optJSONObject(i);
            Member member = new Member();
            // Missing keys give an empty string from optString and 0 from optInt.
            member.userId = item.optString("uhid");
            member.nickName = item.optString("nickName");
            member.avatarUrl = item.optString("headurl");
            member.star = item.optInt("star");
            member.type = item.optInt("type");
            member.count = item.optInt("count");
            members.add(member);
        }
    }
}
