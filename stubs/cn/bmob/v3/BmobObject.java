// Stand-in for the Bmob SDK's BmobObject: save() POSTs the subclass's fields as JSON (Gson) to
// https://api.bmob.cn/1/classes/<SimpleClassName> (sent to the music.server stand-in when that
// property is set, see stubs/server.py) on a background thread and reports on the main looper.
package cn.bmob.v3;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;

import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.SaveListener;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import standin.MusicServer;

public class BmobObject {

    public void save(final SaveListener<String> listener) {
        final String json = new Gson().toJson(this);
        final String url = "https://api.bmob.cn/1/classes/" + getClass().getSimpleName();
        new Thread(new Runnable() {
            @Override
            public void run() {
                String objectId = null;
                BmobException error = null;
                Request request = MusicServer.request(url)
                        .post(RequestBody.create(MediaType.get("application/json; charset=utf-8"), json))
                        .build();
                try (Response response = new OkHttpClient().newCall(request).execute()) {
                    String body = response.body() != null ? response.body().string() : "";
                    JsonObject answer = new Gson().fromJson(body, JsonObject.class);
                    if (response.isSuccessful() && answer != null && answer.has("objectId")) {
                        // The id only goes to the listener. The Bmob SDK also sets the objectId on
                        // the saved object, which this stub does not.
                        objectId = answer.get("objectId").getAsString();
                    } else {
                        int code = answer != null && answer.has("code") ? answer.get("code").getAsInt() : response.code();
                        String msg = answer != null && answer.has("error") ? answer.get("error").getAsString() : body;
                        error = new BmobException(code, msg);
                    }
                } catch (IOException | RuntimeException e) {
                    error = new BmobException(9016, String.valueOf(e.getMessage()));
                }
                final String id = objectId;
                final BmobException e = error;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) listener.done(id, e);
                    }
                });
            }
        }).start();
    }

}
