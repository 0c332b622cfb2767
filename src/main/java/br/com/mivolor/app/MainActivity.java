/*
 * Looks up a payment on a remote JSON service and opens the screen that fits the answer. A code
 * comes either from the text field and button or from a "transacao_id" intent extra. The extra
 * sets acionadoPorIntent, which hides the manual controls and changes the endpoint, the request
 * field and the response branch used later. consultarPagamento checks the code and the stored key,
 * then runs HttpService. HttpService shows a blocking spinner, posts the request off the main
 * thread, and in onPostExecute routes the response to a screen started for a result. In the
 * intent-driven flow, onActivityResult passes that result code back to the caller and closes.
 */
package br.com.mivolor.app;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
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

public class MainActivity extends AppCompatActivity {

    Button btTestarPagamento;
    EditText etCodigo;
    TextView tvLabelDescricao;
    String transacaoID;
    /**
     * Set only in onCreate, when the launching intent carries a non-empty transaction ID.
     * HttpService and onActivityResult read it, and it is forwarded to every child screen, so it
     * must be set before consultarPagamento runs.
     */
    Boolean acionadoPorIntent = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.drawable.logo_branco);
        etCodigo = findViewById(R.id.etCodigo);
        btTestarPagamento = findViewById(R.id.btTestarPagamento);
        tvLabelDescricao = findViewById(R.id.tvLabelDescricao);

        verificarLogado();

        btTestarPagamento.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                consultarPagamento(etCodigo.getText().toString());
            }
        });


        // A missing extra leaves transacaoID null and an empty one fails the check below, so both
        // give the manual screen.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if(extras.getString("transacao_id") != null){
                transacaoID = extras.getString("transacao_id");
            }
        }

        if(transacaoID != null && !transacaoID.isEmpty()){

            acionadoPorIntent = true;
            // INVISIBLE hides the manual entry but keeps its layout space, since this run is
            // driven by the caller's ID.
            btTestarPagamento.setVisibility(View.INVISIBLE);
            etCodigo.setVisibility(View.INVISIBLE);
            tvLabelDescricao.setVisibility(View.INVISIBLE);

            consultarPagamento(transacaoID);
        }
    }


    /**
     * Starts LoginActivity when getKey returns an empty string. onCreate does not wait for it and
     * goes on, so an intent-driven lookup still runs and stops at the key check in
     * consultarPagamento.
     */
    private void verificarLogado() {
        if("".equals(getKey())){
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
        }
    }

    /**
     * An empty code only shows a toast. The word "mivolor", in any letter case, opens
     * ConfiguracoesActivity instead of a lookup. Any other code needs a stored key before a
     * request is sent.
     */
    private void consultarPagamento(String codigo) {
        if (codigo.length() <= 0) {
            mensagem("Informe o código");
        } else if(codigo.toLowerCase().equals("mivolor")) {
            Intent intent = new Intent(this, ConfiguracoesActivity.class);
            startActivity(intent);
        }else{
            // The key is read here only for the emptiness check; the HttpService constructor call
            // reads it again.
            String chave = getKey();

            if(chave.length() <= 0){
                mensagemLogin("Atenção", "Estabelecimento não encontrado por favor faça o login informando o codigo do estabelecimento.");
            }else{

                // The task reads acionadoPorIntent when it runs, which chooses the endpoint and
                // whether the code is sent as TransacaoID or Codigo.
                HttpService http = new HttpService(codigo, getKey(), this);
                http.execute();

            }

        }
    }


    /**
     * The positive button opens LoginActivity. Cancelar only closes the dialog and leaves this
     * screen as it was.
     */
    private void mensagemLogin(String titulo, String msg){

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg).setTitle(titulo);

        builder.setPositiveButton("Login", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                startActivity(intent);
            }
        });
        builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) { }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void mensagem(String msg) {
        Toast toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }


    /**
     * Base address of the service, stored in the private "pref" preferences under
     * endereco_api_key, with a resource default when unset. HttpService appends a path starting
     * with "/" to it.
     */
    private String getUrl() {
        SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("pref", Context.MODE_PRIVATE);
        String defaultValue = getResources().getString(R.string.endereco_api_default_value);

        return sharedPref.getString(getString(R.string.endereco_api_key), defaultValue);
    }
    /**
     * Same preferences file. The value is sent as Chave in each request, and an empty value blocks
     * lookups in consultarPagamento.
     */
    private String getKey() {
        SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("pref", Context.MODE_PRIVATE);
        String defaultValue = getResources().getString(R.string.chave_login_default_value);

        return sharedPref.getString(getString(R.string.chave_login_key), defaultValue);
    }

    /**
     * requestCode is not checked because every child is started with 1. In the intent-driven flow,
     * the child's result code is passed to the caller with a new empty Intent, so extras the child
     * returned are not forwarded. In the manual flow this screen stays open for another lookup.
     */
    public void onActivityResult(int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (acionadoPorIntent) {
            Intent intent = new Intent();
            setResult(resultCode, intent);
            finish();
        }
    }


    /**
     * A new instance is made for each lookup, since an AsyncTask runs only once. doInBackground
     * fills either Content or Error, and onPostExecute reads those fields on the main thread. It
     * also reads the outer acionadoPorIntent and starts activities on MainActivity.this.
     */
    public class HttpService extends AsyncTask<Void, Void, String> {

        private final String codigo;
        private final String chave;

        /**
         * Raw response body; it stays "" unless a 200 or 201 answer is read.
         */
        private String Content = "";
        /**
         * Null means success. Any non-null text is shown as a toast and parsing is skipped.
         */
        private String Error = null;
        /**
         * Built in the constructor, shown in onPreExecute and dismissed only in onPostExecute.
         * Because it is not cancelable, it blocks the screen for the whole request, up to the
         * connect and read timeouts.
         */
        private ProgressDialog p;

        public HttpService(String codigo, String chave, Context ctx){
            this.codigo = codigo;
            this.chave = chave;
            p = new ProgressDialog(ctx);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            p.setMessage("Carregando...");
            p.setIndeterminate(false);
            p.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            p.setCancelable(false);
            p.show();
        }



        @Override
        protected String doInBackground(Void... voids) {
            BufferedReader reader = null;

            // With a null code no request is made and Content stays "". Parsing "" later throws
            // JSONException, which shows a message.
            if(this.codigo != null) {

                try {
                    String enderecoServer;
                    // The intent-driven flow queries a transaction by link; manual entry queries
                    // POS transactions by code.
                    if(acionadoPorIntent){
                        enderecoServer = "/Generated/gatewaySVC.svc/json/ObterDadosTransacaoPorLink";
                    }else{
                        enderecoServer = "/Generated/gatewaySVC.svc/json/ConsultarTransacoesPOS";
                    }
                    // The connection below is cast to HttpsURLConnection, so the stored base
                    // address needs the https scheme. A malformed base ends in the
                    // MalformedURLException branch.
                    URL url = new URL(getUrl() + enderecoServer);

                    // Send POST data request
                    HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-type", "application/json");
                    conn.setRequestProperty("Accept", "application/json");
                    conn.setDoOutput(true);
                    // 5000 ms to connect, then 10000 ms to wait for each read of the response.
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(10000);
                    // The body looks like {"Chave":..., "Codigo":"123", "POS":"true"}, with
                    // TransacaoID in place of Codigo in the intent-driven flow. POS is sent as the
                    // string "true", not as a JSON boolean.
                    JSONObject jsonParam = new JSONObject();
                    jsonParam.put("Chave", this.chave);

                    if(acionadoPorIntent){
                        jsonParam.put("TransacaoID", this.codigo);
                    }else{
                        jsonParam.put("Codigo", this.codigo);
                    }
                    jsonParam.put("POS", "true");

                    // Flushing before getResponseCode makes sure the whole body is written before
                    // the response is awaited.
                    OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                    wr.write(jsonParam.toString());
                    wr.flush();

                    //Get Response
                    if (conn.getResponseCode() == HttpsURLConnection.HTTP_CREATED || conn.getResponseCode() == HttpsURLConnection.HTTP_OK)
                    {
                        // readLine drops line breaks, so a multi-line body is joined into one
                        // line, which does not change JSON between tokens.
                        reader = new BufferedReader( new InputStreamReader(conn.getInputStream()));
                        StringBuilder sb = new StringBuilder();
                        String line = null;
                        while ((line = reader.readLine()) != null) {
                            sb.append(line);
                        }
                        this.Content = sb.toString();

                    }else{
                        // For any other status code no body is read and a fixed message is used.
                        this.Error = "Não foi possivel consultar a transação";
                    }
                } catch (MalformedURLException e) {
                    // MalformedURLException is a subclass of IOException, so it has to be caught
                    // first for this branch to compile.
                    e.printStackTrace();
                    this.Error = e.getMessage();
                } catch (IOException e) {
                    e.printStackTrace();
                    // Without the fallback, a null message would leave Error null and the failure
                    // would be treated as success.
                    this.Error = e.getMessage() != null ? e.getMessage() : "Não foi possivel consultar a transação";
                } catch (JSONException e) {
                    e.printStackTrace();
                    // In this try block, a JSONException can come only from building the request
                    // body.
                    this.Error = e.getMessage();
                }
            }
            // The return value is unused; onPostExecute works from Content and Error.
            return "OK";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Dismissed before either branch runs.
            p.dismiss();

            if(this.Error != null){
                Log.e("MivoLorError", this.Error);
                Toast.makeText(MainActivity.this, this.Error, Toast.LENGTH_SHORT).show();
            }else{

                try {
                    JSONObject jsonResponse = new JSONObject(this.Content);
                    StringBuilder sbErros = new StringBuilder();
                    // optJSONArray gives null for a missing or non-array Errors, and the loop
                    // condition treats that as no errors.
                    JSONArray jsonErrosList = jsonResponse.optJSONArray("Errors");

                    for(int i = 0 ; jsonErrosList != null && i < jsonErrosList.length() ; i++){
                        // Each entry is read as text and parsed again, so it may be an object or a
                        // string holding an object.
                        String origem = jsonErrosList.getString(i);
                        JSONObject jsonItem = new JSONObject(origem);

                        // The format always adds a space, so any entry, even one with an empty
                        // Description, makes sbErros non-empty and stops navigation. For
                        // descriptions A and B the text is "A " followed by "B \n".
                        sbErros.append(String.format("%s %s", jsonItem.optString("Description"), (i > 0) ? "\n" : ""));
                    }

                    if(sbErros.toString().length() > 0) {
                        mensagem(sbErros.toString());
                    }else{
                        // Clears the manual field before the next screen opens, so the next lookup
                        // starts empty.
                        etCodigo.setText("");

                        if(!acionadoPorIntent){

                            // A missing Itens array leaves this screen open with no message.
                            JSONArray jsonItens = jsonResponse.optJSONArray("Itens");

                            if(jsonItens != null) {
                                // optBoolean gives false when Cancelamento is absent, so only a
                                // true value opens the cancel screen.
                                Boolean cancelamento = jsonResponse.optBoolean("Cancelamento");
                                if(cancelamento){

                                    // The cancel screen gets the full response, not a single item.
                                    final Intent intent = new Intent(MainActivity.this, CancelamentoActivity.class);
                                    intent.putExtra("resultJson", Content);
                                    intent.putExtra("acionadoPorIntent", acionadoPorIntent);

                                    startActivityForResult(intent, 1);

                                }else {

                                    // More than one item passes the whole response to the list
                                    // screen. Exactly one passes only that item's text. An empty
                                    // array makes getString(0) throw, which is caught below: a
                                    // message shows and nothing opens.
                                    if (jsonItens.length() > 1) {

                                        final Intent intent = new Intent(MainActivity.this, MultiplosPagamentosActivity.class);
                                        intent.putExtra("resultJson", Content);
                                        intent.putExtra("acionadoPorIntent", acionadoPorIntent);

                                        startActivityForResult(intent, 1);

                                    } else {

                                        String transacao = jsonItens.getString(0);

                                        final Intent intent = new Intent(MainActivity.this, PagamentoActivity.class);
                                        intent.putExtra("resultJson", transacao);
                                        intent.putExtra("acionadoPorIntent", acionadoPorIntent);

                                        startActivityForResult(intent, 1);

                                    }
                                }

                            }

                        }else{
                            // Intent-driven answers are routed by DetalhesVenda. If it is absent,
                            // the whole response goes to PagamentoActivity instead.
                            JSONObject jsonDetalhesVenda = jsonResponse.optJSONObject("DetalhesVenda");

                            if(jsonDetalhesVenda != null) {

                                Boolean cancelamento = false;
                                JSONArray jsonTransacoes = jsonDetalhesVenda.optJSONArray("Transacoes");

                                // Only the first transaction is checked. An empty or missing list
                                // counts as no pending cancellation.
                                if (jsonTransacoes != null && jsonTransacoes.length() > 0) {

                                    String origem = jsonTransacoes.getString(0);
                                    JSONObject jsonTransacao = new JSONObject(origem);

                                    if (jsonTransacao.optBoolean("CancelamentoPendente")) {
                                        cancelamento = true;
                                    }
                                }

                                if(cancelamento){
                                    final Intent intent = new Intent(MainActivity.this, CancelamentoActivity.class);
                                    intent.putExtra("resultJson", Content);
                                    intent.putExtra("acionadoPorIntent", acionadoPorIntent);
                                    startActivityForResult(intent, 1);
                                }else{
                                    final Intent intent = new Intent(MainActivity.this, CobrancaActivity.class);
                                    intent.putExtra("resultJson", Content);
                                    intent.putExtra("acionadoPorIntent", acionadoPorIntent);
                                    startActivityForResult(intent, 1);
                                }

                            }else{
                                // Unlike the manual single-item case, the whole response is passed
                                // here, so PagamentoActivity reads its Transacao member from the
                                // top level.
                                final Intent intent = new Intent(MainActivity.this, PagamentoActivity.class);
                                intent.putExtra("resultJson", Content);
                                intent.putExtra("acionadoPorIntent", acionadoPorIntent);
                                startActivityForResult(intent, 1);
                            }
                        }

                    }

                } catch (JSONException e) {
                    // Any parse failure above, before a screen is opened, ends here with a generic
                    // message.
                    e.printStackTrace();
                    mensagem("Não foi possivel consultar a transação");
                }
            }
        }
    }
}
