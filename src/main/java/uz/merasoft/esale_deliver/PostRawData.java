package uz.merasoft.esale_deliver;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * execute(url, action_name, body) posts body (raw JSON, may be empty) to url off the main thread.
 * The listener gets the answer on the main thread: status "OK" with the response body on HTTP 200,
 * otherwise status says what failed and data is empty.
 */
public class PostRawData extends AsyncTask<String, Void, String> {

    public interface OnPostComplete {
        void onPostComplete(String data, String status, String action_name);
    }

    private OnPostComplete listener = null;
    private String action_name = "";
    private String status = "";

    public PostRawData(OnPostComplete listener) {
        this.listener = listener;
    }

    @Override
    protected String doInBackground(String... params) {
        action_name = params[1];
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(params[0]).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            out.write(params[2].getBytes("UTF-8"));
            out.close();

            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                status = "HTTP " + code;
                return "";
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) data.write(buffer, 0, n);
            in.close();
            status = "OK";
            return data.toString("UTF-8");
        } catch (IOException e) {
            status = e.toString();
            return "";
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(String data) {
        listener.onPostComplete(data, status, action_name);
    }
}
