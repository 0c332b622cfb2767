/*
 * Exchanges a code typed by the user for stored credentials. The button calls login, which rejects
 * an empty code and starts RealizarLogin. That task shows a spinner, POSTs {"Codigo": code} as
 * JSON to the InicializarPOS path under the configured API address, and keeps either the response
 * body or an error message. onPostExecute then shows the error, or the server's listed error
 * descriptions. If there are none, salvarInformacoes saves Chave, Usuario and Senha to the "pref"
 * preferences and closes the screen.
 */
package br.com.mivolor.app;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
    EditText etCodigo;
    Button btLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.drawable.logo_branco);
        etCodigo = findViewById(R.id.etCodigoLogin);
        btLogin = findViewById(R.id.btLogin);

        btLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login(etCodigo.getText().toString());
            }
        });
    }

    private void mensagem(String msg) {
        Toast toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * An empty code only shows a toast; no request is sent.
     */
    private void login(String codigo) {
        if (codigo.length() <= 0) {
            mensagem("Informe o código");
            return;
        }

        new RealizarLogin(codigo, this).execute();
    }

    /**
     * Uses the same key and default as ConfiguracoesActivity, so the address chosen there is the
     * one called here.
     */
    private String getUrl() {
        SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("pref", Context.MODE_PRIVATE);
        String defaultValue = getResources().getString(R.string.endereco_api_default_value);
        String key = getString(R.string.endereco_api_key);
        return sharedPref.getString(key, defaultValue);
    }

    /**
     * Stores the login key next to the GSurf user and password keys that ConfiguracoesActivity
     * displays. After saving, finish ends this screen.
     */
    private void salvarInformacoes(String chave, String usuario, String senha) {
        SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(getString(R.string.chave_login_key), chave);
        editor.putString(getString(R.string.usuario_gsurf_key), usuario);
        editor.putString(getString(R.string.senha_gsurf_key), senha);
        editor.commit();
        Toast.makeText(this, "Informações salvas com sucesso.", Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * An inner class, so it can call getUrl, mensagem and salvarInformacoes on the enclosing
     * activity. Error and Content carry the outcome from the background thread to onPostExecute: a
     * non-null Error means failure, and otherwise Content holds the response body.
     */
    public class RealizarLogin  extends AsyncTask<Void, Void, String> {
        private final String codigo;
        private ProgressDialog p;
        private String Error = null;
        private String Content = "";

        public RealizarLogin(String codigo, Context ctx) {
            super();
            this.codigo = codigo;
            // The dialog is built from the given context here and shown in onPreExecute on the UI
            // thread.
            p = new ProgressDialog(ctx);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            p.setMessage("Validando código...");
            p.setIndeterminate(false);
            p.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Not cancelable, so the user waits until onPostExecute dismisses it.
            p.setCancelable(false);
            p.show();
        }

        @Override
        protected String doInBackground(Void... voids) {
            if (codigo != null) {
                try {
                    // The stored address is read on the background thread at request time. A
                    // malformed address is caught below and its message is shown.
                    URL url = new URL(getUrl() + "/Generated/gatewaySVC.svc/json/InicializarPOS");
                    HttpsURLConnection client = (HttpsURLConnection) url.openConnection();
                    client.setRequestMethod("POST");
                    client.setRequestProperty("Content-type", "application/json");
                    client.setRequestProperty("Accept", "application/json");
                    client.setDoOutput(true);
                    // 5 seconds to connect, then 10 to wait for each read of the answer.
                    client.setConnectTimeout(5000);
                    client.setReadTimeout(10000);

                    JSONObject jsonParam = new JSONObject();

                    jsonParam.put("Codigo", codigo);

                    OutputStreamWriter wr = new OutputStreamWriter(client.getOutputStream());
                    wr.write(jsonParam.toString());
                    wr.flush();

                    final int responseCodeHost = client.getResponseCode();

                    // Both 200 and 201 count as success. Any other status sets a generic message
                    // and leaves Content empty.
                    if (responseCodeHost == HttpsURLConnection.HTTP_CREATED || responseCodeHost == HttpsURLConnection.HTTP_OK) {
                        BufferedReader br = new BufferedReader(new InputStreamReader((client.getInputStream())));
                        String data = "";
                        StringBuilder sb = new StringBuilder();

                        // readLine drops the line breaks, which JSON parsing does not need.
                        while ((data = br.readLine()) != null) {
                            sb.append(data);
                        }

                        Content = sb.toString();
                    } else {
                        Error = "Não foi possivel validar o código";
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    Error = e.getMessage();
                } catch (IOException e) {
                    e.printStackTrace();
                    Error = e.getMessage() != null ? e.getMessage() : "Não foi possivel validar o código";
                } catch (JSONException e) {
                    e.printStackTrace();
                    Error = e.getMessage();
                }
            }

            // The return value is never used; onPostExecute decides from Error and Content.
            return "OK";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Dismissed first, so the spinner goes away on every outcome.
            p.dismiss();

            if (Error != null) {
                Toast.makeText(LoginActivity.this, Error, Toast.LENGTH_SHORT).show();
            } else {
                try {
                    JSONObject jsonResponse = new JSONObject(Content);

                    StringBuilder sbErros = new StringBuilder();
                    // A missing "Errors" counts as no errors.
                    JSONArray jsonErrosList = jsonResponse.optJSONArray("Errors");

                    for(int i=0; jsonErrosList != null && i<jsonErrosList.length(); i++) {
                        JSONObject jsonErro = new JSONObject(jsonErrosList.getString(i));
                        String descricao = jsonErro.optString("Description");

                        // Each description is followed by a space, and from the second one on also
                        // by a newline. Two errors A and B give "A B \n".
                        sbErros.append(String.format("%s %s", descricao, i > 0 ? "\n" : ""));
                    }

                    // Any listed error blocks saving. With none, the fields are saved even if
                    // Chave, Usuario or Senha are absent, using optString's default.
                    if (sbErros.toString().length() > 0) {
                        mensagem(sbErros.toString());
                    } else {
                        etCodigo.setText("");
                        salvarInformacoes(jsonResponse.optString("Chave"), jsonResponse.optString("Usuario"), jsonResponse.optString("Senha"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    mensagem("Não foi possivel validar o código");
                }
            }
        }
    }
}
