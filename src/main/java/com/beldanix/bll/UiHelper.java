/*
 * Turns a server response body into an ErrorModel holding a numeric code and a message. Both
 * parsers accept a JSON object, or an array whose first object is used. On any failure, including
 * a missing field or a null body, they return code 0 with a fixed message instead of throwing.
 */
package com.beldanix.bll;

import android.content.Context;
import android.util.Log;

import com.beldanix.model.ErrorModel;

import org.json.JSONArray;
import org.json.JSONObject;

public class UiHelper {
    // 解析错误信息
    public static ErrorModel baseOnFailure(Context context, byte[] responseBody) {
        ErrorModel errorModel = new ErrorModel();
        try {
            // Decodes with the platform default charset, which on Android is UTF-8.
            String resStr = new String(responseBody);
            Log.e("baseOnFailure", "baseOnFailure resStr：" + resStr);
            JSONObject jObj;
            // Only a body whose very first character is '[' is parsed as an array; leading
            // whitespace sends it to the object branch.
            if (resStr.indexOf("[") == 0) {
                JSONArray array = new JSONArray(resStr);
                jObj = array.getJSONObject(0);
            } else {
                jObj = new JSONObject(resStr);
            }
            int errorCode = jObj.getInt("code");
            String message = jObj.getString("msg");
            // A JSON null msg comes back from getString as the text "null" and is turned into a
            // real null here.
            if (message.equals("null")) {
                message = null;
            }
            errorModel.setCode(errorCode);
            errorModel.setMsg(message);
        } catch (Exception ex) {
            errorModel.setCode(0);
            errorModel.setMsg("服务器繁忙，请稍候再试");
            ex.printStackTrace();
        }
        return errorModel;
    }

    /**
     * @param responseBody 接口返回的内容
     * @return ErrorModel
     * @Description 对接口返回的string类型json转换为ErrorModel
     */
    public static ErrorModel convertObject(byte[] responseBody) {
        ErrorModel errorModel = new ErrorModel();
        try {
            String resStr = new String(responseBody);
            Log.e("convertObject", "convertObject resStr：" + resStr);
            JSONObject jObject = new JSONObject(resStr);
            // Here code and msg sit inside an error_response field. getString returns that field's
            // text whether it holds an object or an array, so the text is parsed a second time.
            String valueResStr = jObject.getString("error_response");
            JSONObject jObj;
            if (valueResStr.indexOf("[") == 0) {
                JSONArray array = new JSONArray(valueResStr);
                jObj = array.getJSONObject(0);
            } else {
                jObj = new JSONObject(valueResStr);
            }

            int errorCode = jObj.getInt("code");
            // Unlike baseOnFailure, a "null" msg is kept as that text.
            String message = jObj.getString("msg");
            errorModel.setCode(errorCode);
            errorModel.setMsg(message);
        } catch (Exception ex) {
            errorModel.setCode(0);
            errorModel.setMsg("服务器错误，请稍候再试");
            ex.printStackTrace();
        }
        return errorModel;
    }

}
