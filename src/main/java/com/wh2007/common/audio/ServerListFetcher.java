/*
 * Fetches the application server list for a region over HTTP and reports one server entry to a
 * ResultCallback. parseResponse turns the JSON array body into AppServerInfo objects. As a side
 * effect, it stores the address of any server whose name contains "updatesrv" in the ServerConfig
 * singleton. onSuccess then reduces that list to a single onResult or onError call, and request
 * failures go to onError with -4533.
 */
package com.wh2007.common.audio;

import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.Call;

import com.wh2007.common.error.BaseStatusCodes;
import com.wh2007.common.resolution.AppServerInfo;
import com.wh2007.common.update.ServerConfig;
import com.wh2007.mvp.config.http.HttpCallback;
import com.wh2007.mvp.config.http.HttpClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerListFetcher implements BaseStatusCodes {

    /**
     * Prefix of the request URL; the region is appended directly after it, followed by the fixed
     * path.
     */
    static private String baseUrl = "http://";

    public static void fetchAppServers(String region, final ResultCallback<AppServerInfo> callback) {
        Map<String,String> params = new HashMap<>();
        params.put("token", "YOUR_API_TOKEN");
        HttpClient.request(baseUrl+region+"/Open/Server/getappsrv/", params, new HttpCallback<List<AppServerInfo>>() {

            @Override
            public void onFailure(Call call, Exception e) {
                e.getMessage();
                e.getCause();
                // Request failures always report -4533, whatever the exception is.
                callback.onError(e, (short) -4533);
            }

            @Override
            public List<AppServerInfo> parseResponse(Call call, Response response) {
                // Locks on this callback object, so parses that go through the same callback run
                // one at a time.
                synchronized (this) {
                    List<AppServerInfo> list = new ArrayList<>();
                    // A missing response or body yields an empty list, which onSuccess reports as
                    // an error.
                    if (response == null) {
                        return list;
                    }
                    try {
                        ResponseBody responseBody = response.body();
                        if (responseBody == null) {
                            return list;
                        }
                        String result = responseBody.string();
                        // The body must be a JSON array. Each element becomes one AppServerInfo,
                        // and errcode, errmsg and appsrv are read only when present.
                        JSONArray jsonArray = new JSONArray(result);

                        for (int i=0;i<jsonArray.length();i++){
                            AppServerInfo item = new AppServerInfo();
                            JSONObject itemObject =  jsonArray.getJSONObject(i);
                            if (itemObject.has("errcode")) {
                                String errCode = itemObject.getString("errcode");
                                item.setErrorCode(errCode);
                            }

                            if (itemObject.has("errmsg")) {
                                String errMsg = itemObject.getString("errmsg");
                                item.setErrorMessage(errMsg);
                            }

                            if (itemObject.has("appsrv")) {
                                JSONArray appSrvArray = itemObject.getJSONArray("appsrv");
                                List<AppServerInfo.AppServerEntry> appSrv = new ArrayList<>();
                                for(int j=0;j<appSrvArray.length();j++){
                                    JSONObject appSrvObject = appSrvArray.getJSONObject(j);
                                    AppServerInfo.AppServerEntry appServerEntry = new AppServerInfo.AppServerEntry();
                                    if(appSrvObject.has("id"))
                                        appServerEntry.setId(appSrvObject.getString("id"));
                                    if(appSrvObject.has("appsrv_name")) {
                                        String appSrvName =  appSrvObject.getString("appsrv_name");

                                        // The update-server address is stored before any trimming,
                                        // with full-width semicolons turned into ASCII ones, so
                                        // "a；b；" is stored as "a;b;".
                                        if (appSrvName.contains("updatesrv")) {
                                            if (appSrvObject.has("appsrv_addr")) {
                                                String appAddress = appSrvObject.getString("appsrv_addr");
                                                if(appAddress.contains("；")){
                                                    appAddress = appAddress.replace("；", ";"); //将中文分号换成英文分号
                                                }
                                                ServerConfig.getInstance().setUpdateServerAddress(appAddress);
                                            }
                                        }

                                        appServerEntry.setAppSrvName(appSrvName);
                                    }
                                    if(appSrvObject.has("appsrv_addr")) {
                                        String appSrvAddress = appSrvObject.getString("appsrv_addr");

                                        // Only one trailing separator, ASCII or full-width, is
                                        // dropped: "a;b;" becomes "a;b", but "a;;" becomes "a;".
                                        // Full-width separators inside the address are kept.
                                        if (appSrvAddress.endsWith(";") || appSrvAddress.endsWith("；")) {
                                            appSrvAddress = appSrvAddress.substring(0, appSrvAddress.length() - 1);
                                        }
                                        appServerEntry.setAppSrvAddress(appSrvAddress);
                                    }
                                    appSrv.add(appServerEntry);
                                }
                                item.setAppSrv(appSrv);
                            }
                            list.add(item);
                        }
                    } catch (IOException | JSONException e) {
                        // a partly read answer is no answer
                        e.printStackTrace();
                        list.clear();
                    }

                    return list;
                }
            }

            @Override
            public void onSuccess(List<AppServerInfo> appServerInfo) {
                // An empty list, including one cleared after a parse error, reports -4533.
                if(appServerInfo == null || appServerInfo.size() == 0) {
                    callback.onError(new Exception(), (short) -4533);
                }
                else if (appServerInfo.size() == 1) {
                    // A single element is read as an error record. Its errcode is parsed as an int
                    // and cast to short, so values outside the short range wrap, and a non-numeric
                    // code throws NumberFormatException.
                    AppServerInfo errorInfo = appServerInfo.get(0);
                    callback.onError(new Exception(errorInfo.getErrorMessage()), (short)Integer.parseInt(errorInfo.getErrorCode()));
                }
                else {
                    // With two or more elements, the second one is the result and the code is 0;
                    // any later elements are ignored.
                    AppServerInfo serverInfo = appServerInfo.get(1);
                    callback.onResult(serverInfo, (short) 0);
                }
            }
        });
    }

}
