// Replacement for the JS-bridge library the ad console used (not served): a WebChromeClient that gives the page
// a JS object named injectedName whose methods are the public static methods of injectedCls that take the
// WebView first. A call goes to Java through prompt() as JSON {method, types, args}; the answer is JSON
// {code, result}. A JS function passed as an argument reaches Java as a JsCallback.
package com.melrara.wifimaster.Ad.jsbridge;

import android.util.Log;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class InjectedChromeClient extends WebChromeClient {

	private final String mInjectedName;
	private final Class mInjectedCls;
	private final String mInjectJs;
	private boolean mInjected;

	public InjectedChromeClient(String injectedName, Class injectedCls) {
		mInjectedName = injectedName;
		mInjectedCls = injectedCls;
		Set<String> names = new LinkedHashSet<>();
		for (Method method : injectedCls.getMethods()) {
			if (exposed(method)) {
				names.add(method.getName());
			}
		}
		mInjectJs = "javascript:(function(){if(window." + injectedName + ")return;var cbs={},n=0;"
				+ "function call(m,a){var t=[],v=[];for(var i=0;i<a.length;i++){var x=a[i],k=typeof x;"
				+ "if(k=='function'){cbs[++n]=x;t.push('function');v.push(n);}else{t.push(x==null?'null':k);v.push(x);}}"
				+ "return JSON.parse(prompt(JSON.stringify({method:m,types:t,args:v}))).result;}"
				+ "var o={__callback:function(id,keep,args){var f=cbs[id];if(!keep)delete cbs[id];if(f)f.apply(null,args);}};"
				+ "['" + String.join("','", names) + "'].forEach(function(m){o[m]=function(){"
				+ "return call(m,Array.prototype.slice.call(arguments));};});window." + injectedName + "=o;})()";
	}

	private static boolean exposed(Method method) {
		Class<?>[] types = method.getParameterTypes();
		return Modifier.isStatic(method.getModifiers()) && types.length > 0 && types[0] == WebView.class;
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		// each new page gets the object once it is far enough along to run scripts
		if (newProgress <= 25) {
			mInjected = false;
		} else if (!mInjected) {
			view.loadUrl(mInjectJs);
			mInjected = true;
		}
		super.onProgressChanged(view, newProgress);
	}

	@Override
	public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
		JSONObject answer = new JSONObject();
		try {
			JSONObject call = new JSONObject(message);
			String name = call.getString("method");
			JSONArray types = call.getJSONArray("types");
			JSONArray args = call.getJSONArray("args");
			for (Method method : mInjectedCls.getMethods()) {
				Class<?>[] params = method.getParameterTypes();
				if (exposed(method) && method.getName().equals(name) && params.length == args.length() + 1) {
					Object[] values = new Object[params.length];
					values[0] = view;
					for (int i = 0; i < args.length(); i++) {
						values[i + 1] = convert(view, params[i + 1], types.getString(i), args, i);
					}
					Object value = method.invoke(null, values);
					answer.put("code", 200).put("result", value == null ? JSONObject.NULL : value);
					result.confirm(answer.toString());
					return true;
				}
			}
			answer.put("code", 404).put("result", "no method " + name);
		} catch (Exception e) {
			Log.e("InjectedChromeClient", "call failed: " + message, e);
			try {
				answer.put("code", 500).put("result", String.valueOf(e));
			} catch (Exception ignored) {
			}
		}
		result.confirm(answer.toString());
		return true;
	}

	private Object convert(WebView view, Class<?> type, String jsType, JSONArray args, int i) throws Exception {
		if ("null".equals(jsType)) {
			return null;
		} else if ("function".equals(jsType)) {
			return new JsCallback(view, mInjectedName, args.getInt(i));
		} else if (type == int.class || type == Integer.class) {
			return args.getInt(i);
		} else if (type == long.class || type == Long.class) {
			return args.getLong(i);
		} else if (type == double.class || type == Double.class) {
			return args.getDouble(i);
		} else if (type == boolean.class || type == Boolean.class) {
			return args.getBoolean(i);
		}
		return args.get(i).toString();
	}
}
