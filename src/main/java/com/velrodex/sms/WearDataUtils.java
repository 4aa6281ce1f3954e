/*
 * Sends and reads app payloads over the Wear OS Data Layer. A WearData or WearMessage object is
 * serialised to JSON with Gson under the key "object_json" in a DataMap. It is then sent either as
 * an urgent data item, with optional asset bytes, or as a message to one node. The sending and
 * node lookup methods block on Tasks.await, so they must run off the main thread. The reading
 * methods reverse this, and the JsonObject helpers also parse the object's inner JSON string.
 */
package com.velrodex.sms;

import android.annotation.SuppressLint;
import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;
import java.util.concurrent.ExecutionException;

public class WearDataUtils {

    public static boolean sendDataWithAssets(Context context, String pathString, WearData mycustomdata, byte[] bytes ,byte[] avatarBytes) {
        // Path and timestamp go into the object before serialisation, so the receiver finds them
        // inside the JSON.
        mycustomdata.setPath(pathString);
        mycustomdata.setTime(System.currentTimeMillis());
        PutDataMapRequest mapRequest = PutDataMapRequest.create(pathString);

        // true when the first byte of the payload is zero
        boolean byteEmpty = false;
        // Null or empty arrays add no asset; the zero-byte scan only feeds byteEmpty for the
        // failure log.
        if (bytes != null && bytes.length > 0) {
            int i = 0;
            for (; i < bytes.length; i++) {
                if (bytes[i] == (byte) 0) {
                    break;
                }
            }
            if (i == 0) {
                byteEmpty = true;
            }
            mapRequest.getDataMap().putAsset("key_asset", Asset.createFromBytes(bytes));
        }
        if(avatarBytes !=null && avatarBytes.length > 0) {
            mapRequest.getDataMap().putAsset("key_avatar", Asset.createFromBytes(avatarBytes));
        }
        String m = new Gson().toJson(mycustomdata);
        mapRequest.getDataMap().putString("object_json", m);
        try {
            PutDataRequest dataRequest = mapRequest.asPutDataRequest();
            // Urgent requests are delivered promptly instead of being batched by the Data Layer.
            dataRequest.setUrgent();
            Task<DataItem> dataItemTask = Wearable.getDataClient(context).putDataItem(dataRequest);
            Tasks.await(dataItemTask);
            // A normal return from await means the task finished, so this returns true; failures
            // surface as ExecutionException and end in false.
            return dataItemTask.isComplete();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (Exception e) {
            // Any other exception is logged with the path and the DataMap contents, then rethrown
            // to the caller.
            Logger2.logToFile("","phone "+"sendData() to wear path="+pathString+"; bytes="+bytes+" and byteEmpty="+byteEmpty+"; datamap="+mapRequest.getDataMap().toString());
            throw e;
        }
        return false;
    }


    public static boolean sendData2(Context context, String pathString, WearData mycustomdata) {
        // Same send path with no payload or avatar asset.
        return sendDataWithAssets(context, pathString, mycustomdata, null,null);
    }

    public static WearData fromDataMap(DataMap dataMap) {
        String jsonString = dataMap.getString("object_json");
        return new Gson().fromJson(jsonString, WearData.class);
    }

    @SuppressLint("RestrictedApi")
    public static Asset getKeyAsset(DataMap dataMap) {
        Asset asset = dataMap.getAsset("key_asset");
        return asset;
    }

    public static JsonObject getJsonObject(DataMap dataMap) {
        WearData mydata = fromDataMap(dataMap);
        // The inner JSON string must hold a JSON object; getAsJsonObject throws otherwise.
        JsonObject jsonObject = new JsonParser().parse(mydata.getJsonString()).getAsJsonObject();
        return jsonObject;
    }


    public static boolean sendMessage2(Context context, WearMessage mycustomdata_msg) {
        mycustomdata_msg.setTime(System.currentTimeMillis());
        try {
            DataMap dataMap = new DataMap();
            String obstr = new Gson().toJson(mycustomdata_msg);
            dataMap.putString("object_json", obstr);

            // The target node id and path come from the message object itself, and the payload is
            // the serialised DataMap.
            Task<Integer> integerTask = Wearable.getMessageClient(context).sendMessage(
                    mycustomdata_msg.getNodeId(),
                    mycustomdata_msg.getPath(), dataMap.toByteArray()
            );
            Tasks.await(integerTask);
            return integerTask.isComplete();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static WearMessage parseMessage(Context context, MessageEvent messageEvent) {
        // Reverses sendMessage2: the message bytes are rebuilt into a DataMap and its
        // "object_json" string is parsed back into a WearMessage.
        DataMap dataMap = DataMap.fromByteArray(messageEvent.getData());
        String json = dataMap.getString("object_json");
        return new Gson().fromJson(json, WearMessage.class);
    }

    public static JsonObject getMessageJsonObject(MessageEvent messageEvent) {
        WearMessage mydata = parseMessage(null, messageEvent);
        JsonObject jsonObject = new JsonParser().parse(mydata.getJsonString()).getAsJsonObject();
        return jsonObject;
    }

    public static Node getNearbyNode(Context context) {
        // Blocks until the connected node list arrives, then returns the first node reporting
        // isNearby; it returns null when none does or the lookup fails.
        Task<List<Node>> listTask = Wearable.getNodeClient(context).getConnectedNodes();
        try {
            List<Node> todos = Tasks.await(listTask);
            if(todos!=null) {
                for (Node node : todos) {
                    if (node.isNearby()) {
                        return node;
                    }
                }
            }
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return null;
    }

}
