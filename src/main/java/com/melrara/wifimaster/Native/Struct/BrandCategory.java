/*
 * A brand category node with an id, a name, a parent link and a child list, converted to and from
 * JSON through AppUtils.putValue and the org.json opt getters.
 */
package com.melrara.wifimaster.Native.Struct;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.melrara.wifimaster.util.AppUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 品牌类型
 */
public class BrandCategory implements Serializable {
    private String categoryId;
    private String categoryName;
    private BrandCategory parent;
    private List<BrandCategory> children;

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public void setParent(BrandCategory parent) {
        this.parent = parent;
    }

    public BrandCategory getParent() {
        return parent;
    }

    public void setChildren(List<BrandCategory> children) {
        this.children = children;
    }

    public List<BrandCategory> getChildren() {
        return children;
    }

    /**
     * Recurses up through the parents and down through the children; a parent is written without its children and
     * a child without its parent, so the two-way links of a category tree end.
     */
    public JSONObject toJson() {
        return toJson(true, true);
    }

    /**
     * withParent and withChildren choose the directions still to follow: a parent is written as
     * (true, false) and a child as (false, true). For a chain A, B, C, calling toJson() on B gives
     * B with parent A, written without A's children, and children [C], written without C's parent.
     * Null children are skipped.
     */
    private JSONObject toJson(boolean withParent, boolean withChildren) {
        JSONObject json = new JSONObject();
        AppUtils.putValue(json, "categoryId", categoryId);
        AppUtils.putValue(json, "categoryName", categoryName);
        if (withParent && parent != null) {
            AppUtils.putValue(json, "parent", parent.toJson(true, false));
        }
        if (withChildren && children != null && !children.isEmpty()) {
            JSONArray array = new JSONArray();
            for (BrandCategory brandCategory : children) {
                if (brandCategory != null) {
                    array.put(brandCategory.toJson(false, true));
                }
            }
            AppUtils.putValue(json, "children", array);
        }
        return json;
    }

    /**
     * Fills the given instance, or a new one if it is null, and returns it; a null json returns
     * the argument unchanged. Missing string keys read as empty strings. Parent and children are
     * overwritten only when the json has them, so a reused instance otherwise keeps its old
     * values. A child read back has no parent link, since toJson never writes one for children.
     */
    public static BrandCategory fromJson(BrandCategory brandCategory, JSONObject json) {
        if (json == null) {
            return brandCategory;
        }

        if (brandCategory == null) {
            brandCategory = new BrandCategory();
        }
        brandCategory.categoryId = json.optString("categoryId");
        brandCategory.categoryName = json.optString("categoryName");
        JSONObject parent = json.optJSONObject("parent");
        if (parent != null) {
            brandCategory.parent = fromJson(null, parent);
        }
        JSONArray childrenArray = json.optJSONArray("children");
        if (childrenArray != null) {
            int length = childrenArray.length();
            List<BrandCategory> categories = new ArrayList<>();
            for (int i = 0; i < length; i++) {
                // optJSONObject yields null for an entry that is not an object; fromJson then
                // returns null and the entry is dropped.
                BrandCategory category = fromJson(null, childrenArray.optJSONObject(i));
                if (category != null) {
                    categories.add(category);
                }
            }
            if (!categories.isEmpty()) {
                brandCategory.children = categories;
            }
        }
        return brandCategory;
    }
}
