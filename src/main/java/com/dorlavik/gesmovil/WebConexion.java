/*
 * Posts the JSON given to setDato as the request body to the URL passed as the first execute
 * argument. The reply is read on the background thread, and the outcome is left in correcto and
 * respStr. The reply is expected to be a JSON array whose first object holds a CORRECTO string; an
 * empty array, unparsable text or a read failure sets correcto to "0". The Boolean result is false
 * only when opening, sending or reading throws.
 */
package com.dorlavik.gesmovil;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebConexion extends AsyncTask<String, String, Boolean> {

    //Properties
    protected InputStream in;
    protected HttpURLConnection conn;
    protected JSONObject vdato, respJSON;
    protected JSONArray respuesta;
    protected String respStr;
    /**
     * Ends as "0" on any failure, otherwise as the server's CORRECTO value.
     */
    protected String correcto=".";
    public long Retardo=0; //ms

    /**
     * Needs in to be open. It reads in 16 KB chunks until end of stream and decodes with the
     * platform default charset.
     */
    protected void getResponseText() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024 * 16];
            int len;
            while ((len = in.read(buffer, 0, buffer.length)) != -1) {
                baos.write(buffer, 0, len);
            }
            baos.flush();
            respStr = baos.toString();
        } catch (Exception e) {
            respStr = e.getMessage();
            correcto = "0";
        }
        conn.disconnect();
        // An exception without a message leaves respStr null here, so a fixed text takes its
        // place.
        if (respStr == null) {
            respStr = "no se ha obtenido respuesta del servidor";
        } else {
            try {
                respuesta = new JSONArray(respStr);
                if (respuesta.length() > 0) {
                    respJSON = respuesta.getJSONObject(0);
                    // A missing CORRECTO key throws and is reported below as an unreadable reply.
                    correcto = respJSON.getString("CORRECTO");
                } else correcto = "0";
            } catch (Exception e) {
                respStr = "Respuesta no se entiende:\n"+ respStr;
                correcto = "0";
            }
        }
    }

    public void setDato(JSONObject dto) {
        this.vdato = dto;
    }

    protected Boolean doInBackground(String... params) {
        boolean resp=true;
        try {
            if(Retardo>0) Thread.sleep(Retardo);
            URL url = new URL(params[0]);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(5000);
            conn.setDoOutput(true);
            byte [] data = vdato.toString().getBytes();
            // The declared length is the byte count rather than the character count, so multibyte
            // text is sent whole.
            conn.setFixedLengthStreamingMode(data.length);
            OutputStream out = conn.getOutputStream();
            out.write(data);
            out.flush();
            out.close();
            in = conn.getInputStream();
            getResponseText();
        } catch (Exception ex) {
            resp=false;
            // Refused, timed-out or failed connections only set correcto to "0". Other errors
            // reach onProgressUpdate unless the task was cancelled or Retardo is -1.
            if (ex.getMessage() != null && ((ex.getMessage().contains("Connection") &&  ex.getMessage().contains("refused"))
            || (ex.getMessage().contains("Connect") && ex.getMessage().contains("timed")  && ex.getMessage().contains("out"))
                    || (ex.getMessage().contains("connect") && ex.getMessage().contains("fail"))))
                correcto = "0";
            else if(!isCancelled() && Retardo!=-1)
                publishProgress(ex.getMessage());
        }
        return resp;
    }
}
