/*
 * Loads the car devices of an edge node and sends car link details back to the server.
 * getDeviceGroup rebuilds the static cars list with unbound cars of one brand and returns the
 * bound ones through the listener. The static bind fields and the model name map are shared state
 * that the methods here do not touch. postTeslaInfo posts one car's details and reports the raw
 * response.
 */
package com.app.devlib.biz;

import android.content.Context;

import com.app.devlib.listeners.OnHttpRequestListener;
import com.app.devlib.models.CarBean;
import com.app.devlib.util.JsonUtils;
import com.app.devlib.util.retrofit.ApiRequest;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class CarBiz {
    /**
     * Holds unbound cars from the latest getDeviceGroup call; it is cleared before parsing, so a
     * failed parse can leave it empty or partly filled.
     */
    public static ArrayList<CarBean> cars = new ArrayList();
    public static String bindToken, bindCarId, bindModelName, bindDeviceNo;
    public static HashMap<String, String> teslaModelMap;

    static {
        // Maps lowercase model keys without spaces to display names, e.g. "model3" to "Model 3".
        teslaModelMap = new HashMap<>();
        teslaModelMap.put("modely", "Model Y");
        teslaModelMap.put("model3", "Model 3");
        teslaModelMap.put("models", "Model S");
        teslaModelMap.put("modelx", "Model X");
    }

    public static void getDeviceGroup(Context context, String edgeNo,
                                      final OnHttpRequestListener<ArrayList<CarBean>> listener) {
        // edgeNo is appended to the query as given, with categoryId fixed at 8.
        ApiRequest.getInstace().getCall(context,
                "https://api.homecloud.example/system/smartHome/deviceGroups?edgeNo=" + edgeNo + "&categoryId=8", new ApiRequest.OnResponeListener() {
                    @Override
                    public void onFailure(int errcode, String msg) {
                        listener.onResult(-1, null, null);
                    }

                    @Override
                    public void onSuccess(int errcode, String content) {
                        try {
                            cars.clear();
                            JSONObject json = new JSONObject(content);
                            JSONArray array = json.getJSONArray("data");
                            ArrayList<CarBean> bindCars = new ArrayList<>();
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject j = array.getJSONObject(i);
                                int id = JsonUtils.validIntIsNull(j, "id");
                                // Only groups whose id is 8 are read; all other groups are
                                // skipped.
                                if (id != 8)
                                    continue;
                                JSONArray list = j.getJSONArray("list");
                                for (int i1 = 0; i1 < list.length(); i1++) {
                                    JSONObject json1 = list.getJSONObject(i1);
                                    CarBean car = new CarBean();
                                    car.deviceId = JsonUtils.validIntIsNull(json1, "deviceId");
                                    car.status = JsonUtils.validIntIsNull(json1, "status");
                                    car.areaId = JsonUtils.validIntIsNull(json1, "areaId");
                                    car.categoryId = JsonUtils.validIntIsNull(json1, "categoryId");
                                    car.brandId = JsonUtils.validIntIsNull(json1, "brandId");
                                    car.deviceNo = JsonUtils.validStringIsNull(json1, "deviceNo");
                                    car.name = JsonUtils.validStringIsNull(json1, "name");
                                    car.icon = JsonUtils.validStringIsNull(json1, "icon");
                                    car.edgeNo = JsonUtils.validStringIsNull(json1, "edgeNo");
                                    car.areaName = JsonUtils.validStringIsNull(json1, "areaName");
                                    car.categoryName = JsonUtils.validStringIsNull(json1, "categoryName");
                                    car.brandName = JsonUtils.validStringIsNull(json1, "brandName");
                                    car.modelName = JsonUtils.validStringIsNull(json1, "modelName");
                                    car.protocol = JsonUtils.validStringIsNull(json1, "protocol");
                                    // Only devices whose brandName equals this literal are kept.
                                    // protocol is a JSON string; one that does not parse throws
                                    // and ends the whole parse through onFailure.
                                    if (car.brandName.equals("特斯拉")) {
                                        // cars without a bound carId go to the unbound list
                                        if (car.protocol == null || car.protocol.isEmpty() || new JSONObject(car.protocol).optString("carId").isEmpty()) {
                                            cars.add(car);
                                        } else {
                                            bindCars.add(car);
                                        }
                                    }
                                }
                            }
                            // Only bound cars are returned; unbound ones are left in the static
                            // cars list.
                            listener.onResult(0, null, bindCars);
                        } catch (Exception e) {
                            e.printStackTrace();
                            onFailure(-1, null);
                        }
                    }
                });
    }

    /**
     * deviceNo is left out of the body when null, and carNo is sent as carId. Failure passes on
     * errcode and msg; success reports 0 with the raw response body as msg, without checking the
     * server code.
     */
    public static void postTeslaInfo(Context context, String edgeNo, String deviceNo, String modelName,
                                     String carNo, String token, final OnHttpRequestListener<String> listener) {
        try {
            JSONObject jobj = new JSONObject();
            jobj.put("edgeNo", edgeNo);
            if (deviceNo != null)
                jobj.put("deviceNo", deviceNo);
            jobj.put("modelName", modelName);
            jobj.put("carId", carNo);
            jobj.put("token", token);
            String cmdUrl = "https://api.homecloud.example/system/writeProperties/teslaProtocol";
            ApiRequest.getInstace().postJsonCall(context, cmdUrl, jobj,
                    new ApiRequest.OnResponeListener() {
                        @Override
                        public void onFailure(int errcode, String msg) {
                            listener.onResult(errcode, msg, null);
                        }

                        @Override
                        public void onSuccess(int errcode, String content) {
                            listener.onResult(0, content, null);
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
