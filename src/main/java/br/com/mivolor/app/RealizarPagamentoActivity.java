/*
 * Runs one card sale or cancellation through an external terminal client app, then confirms the
 * result with a web gateway. onCreate reads the operation from the starting intent and checks it.
 * It then starts a chain of startActivityForResult calls: verify the user, log in if needed, then
 * run the sale or the cancellation. onActivityResult picks the next step from the request code. A
 * successful terminal result is copied into the shared transaction field, turned into JSON and
 * posted by one of the two AsyncTask inner classes; these return the transaction ID with RESULT_OK
 * and finish.
 */
package br.com.mivolor.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.cynevo.libgsurfsc3.GsurfSC3Transaction;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RealizarPagamentoActivity extends AppCompatActivity {

    TextView tvStatusPagamento;
    Button btVoltarAoInicio;

    /**
     * Filled from the "docNumber" extra and sent only in a cancellation, as the document number of
     * the transaction being cancelled.
     */
    String nsuHost;
    /**
     * Expected in the /Date(ms-offset)/ form that converterDate parses; read only when cancelling.
     */
    String dataPagamento;

    Double valor;
    int parcelas;
    /**
     * Value 4 selects card type 1; any other value selects card type 2, and only value 2 allows
     * store installments.
     */
    int tipoPagamento;
    /**
     * Sent to the gateway as "TransacaoID" and handed back to the caller as "transacaoIDPaga" on
     * success.
     */
    String transacaoID;
    Boolean acionadoPorIntent;
    /**
     * Chooses between realizarCancelamento and realizarPagamento once access is confirmed, both
     * after verification and after login.
     */
    Boolean cancelar;

    /**
     * Request codes that onActivityResult uses to tell the four startActivityForResult calls
     * apart, so they must stay distinct.
     */
    static final int GSURF_VERIFICAR_USUARIO = 1;
    static final int GSURF_REALIZAR_LOGIN = 2;
    static final int GSURF_VENDA = 3;
    static final int GSURF_CANCELAMENTO = 4;

    /**
     * Null until a sale or cancellation returns RESULT_OK; onActivityResult fills it just before
     * salvarPagamentoRealizado or salvarCancelamentoRealizado serializes it.
     */
    GsurfSC3Transaction transaction = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_realizar_pagamento);


        Intent intent = getIntent();
        // A missing "valor" becomes 0, which fails the check for a sale. A missing "tipoPagamento"
        // becomes 1, which leads to card type 2 paid in full.
        valor = intent.getDoubleExtra("valor", 0);
        parcelas = intent.getIntExtra("parcelas", 0);
        tipoPagamento = intent.getIntExtra("tipoPagamento", 1);
        transacaoID = intent.getStringExtra("transacaoID");
        acionadoPorIntent = intent.getBooleanExtra("acionadoPorIntent",false);
        nsuHost = intent.getStringExtra("docNumber");
        cancelar = intent.getBooleanExtra("cancelar",false);
        dataPagamento = intent.getStringExtra("dataPagamento");

        tvStatusPagamento = findViewById(R.id.tvStatusPagamento);

        btVoltarAoInicio = findViewById(R.id.btVoltarAoInicio);
        // Leaving by this button returns RESULT_FIRST_USER rather than RESULT_OK, so the caller
        // can tell that nothing was confirmed.
        btVoltarAoInicio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                voltarAoInicio();
            }
        });

        // The flow starts as soon as the screen is created; every later step continues from
        // onActivityResult.
        realizarOperacao();
    }


    // Extrai os milissegundos de uma data no formato /Date(ms-fuso)/
    private Date converterDate(String dataJson)
    {
        // Takes the text between the parentheses and then the part before the first '-', so the
        // offset must begin with '-'; for example "/Date(1500-0300)/" gives "1500-0300", then
        // "1500", then a Date of 1500 ms.
        String milisegundos = dataJson.substring(dataJson.indexOf("(")+1,dataJson.indexOf(")"));
        Long timestamp = Long.parseLong(milisegundos.substring(0, milisegundos.indexOf('-')));
        return new Date(timestamp);
    }

    private void realizarOperacao()
    {

        // A sale needs valor above zero, but a cancellation skips that check; both need a
        // non-blank transacaoID. For example, cancelar true with valor 0 and ID "42" goes on to
        // verificarAcesso.
        if((!cancelar && (valor <= 0)) || (transacaoID.trim().length() <= 0))
        {
            mensagem("Valor não informado.");
        }
        else
        {
            verificarAcesso();
        }
    }

    private void voltarAoInicio()
    {
        setResult(RESULT_FIRST_USER);
        finish();
    }

    private void mensagem(String msg)
    {
        tvStatusPagamento.setText(msg);
    }

    private void verificarAcesso()
    {
        Intent i = new Intent();
        // A RESULT_OK answer to this request goes straight to the operation; RESULT_CANCELED leads
        // to realizarLogin.
        i.setAction("com.cynevo.sc3.androidclient.VERIFY_USER");
        startActivityForResult(i, GSURF_VERIFICAR_USUARIO);
    }

    private void realizarLogin()
    {
        Intent i = new Intent();
        i.setAction("com.cynevo.sc3.androidclient.LOGIN");
        // The credentials come from the "pref" preferences, falling back to string resources.
        i.putExtra("login_username",getUsuarioGSurf());
        i.putExtra("login_password",getSenhaGSurf());
        startActivityForResult(i,GSURF_REALIZAR_LOGIN);
    }

    private void realizarPagamento()
    {
        Intent i = new Intent();
        // Sale and cancellation use the same action; only "obj_transaction_type" (1 or 2) tells
        // them apart.
        i.setAction("com.cynevo.sc3.androidclient.TRANSACTIONS");

        //Tipo de transação : venda = 1, cancelamento = 2
        i.putExtra("obj_transaction_type", 1);

        // Tipo de Pagamento
        if (tipoPagamento == 4) {

            // Tipo de cartão
            i.putExtra("obj_transaction_card_type", 1);

            //Tipo de pagamento: 1=a vista, 2=parcelado loja, 3=parcelado adm
            i.putExtra("obj_transaction_payment_type", 1);

        } else {

            // Tipo de cartão
            i.putExtra("obj_transaction_card_type", 2);

            //Tipo de pagamento: 1=a vista, 2=parcelado loja, 3=parcelado adm
            if (parcelas > 1 && tipoPagamento == 2) {
                // Reached only for card type 2 with tipoPagamento 2 and more than one installment.
                // For example, tipoPagamento 2 with parcelas 3 sends payment type 2 and 3
                // installments, while tipoPagamento 3 with parcelas 3 falls to the else branch.
                i.putExtra("obj_transaction_payment_type", 2);

                //Número de parcelas
                i.putExtra("obj_transaction_installments", parcelas);
            }
            else
            {
                // Covers parcelas of 0 or 1, and every tipoPagamento other than 2 or 4; no
                // installment count is sent.
                i.putExtra("obj_transaction_payment_type", 1);
            }
        }

        //Valor da operação
        i.putExtra("obj_transaction_sale_value", valor);
        // The answer comes back to onActivityResult under GSURF_VENDA.
        startActivityForResult(i, GSURF_VENDA);
    }

    /**
     * Sends no payment type or installments; it needs dataPagamento and nsuHost from the starting
     * intent to identify the earlier transaction.
     */
    private void realizarCancelamento()
    {
        Intent i = new Intent();
        i.setAction("com.cynevo.sc3.androidclient.TRANSACTIONS");
        /*
         * === Cancelamento
         */
        // Tipo de transação : venda = 1, cancelamento = 2
        i.putExtra("obj_transaction_type", 2);

        // Tipo de pagamento
        if (tipoPagamento == 4) {

            // Tipo de cartão
            i.putExtra("obj_transaction_card_type", 1);


        } else {

            // Tipo de cartão
            i.putExtra("obj_transaction_card_type", 2);

        }

        // Valor operação de cancelamento
        i.putExtra("obj_transaction_sale_value", valor);

        //Date time: Data em que a transação foi criada.

        Date data = converterDate(dataPagamento);

        // Date is Serializable, so this goes out as a serializable extra, the same way
        // onActivityResult reads the returned date.
        i.putExtra("obj_transaction_date", data);

        // NSU DOC da transação a ser cancelada
        i.putExtra("obj_transaction_doc_number", nsuHost);

        startActivityForResult(i,GSURF_CANCELAMENTO);
    }

    private void salvarPagamentoRealizado()
    {
       // Depends on transaction having just been filled by the GSURF_VENDA branch of
       // onActivityResult.
       String transacaoString = transaction.toJsonString();
        String chave = getKey();

        // Runs the HTTP call off the main thread; the activity is passed as the Context for the
        // task's progress dialog.
        new SalvarPagamentoRealizado(transacaoID, transacaoString, chave, this).execute();
    }

    private void salvarCancelamentoRealizado()
    {
        String transacaoString = transaction.toJsonString();
        String chave = getKey();

        new SalvarCancelamentoRealizado(transacaoID, transacaoString, chave, this).execute();
    }

    /**
     * Each settings getter reads the "pref" file and falls back to a string resource when the key
     * is absent.
     */
    private String getUsuarioGSurf() {
        SharedPreferences sharedPref = getApplicationContext().getSharedPreferences(
                "pref", Context.MODE_PRIVATE);

        String defaultValue = getResources().getString(R.string.usuario_gsurf_default_value);
        return sharedPref.getString(getString(R.string.usuario_gsurf_key), defaultValue);
    }

    private String getSenhaGSurf() {
        SharedPreferences sharedPref = getApplicationContext().getSharedPreferences(
                "pref", Context.MODE_PRIVATE);

        String defaultValue = getResources().getString(R.string.senha_gsurf_default_value);
        return sharedPref.getString(getString(R.string.senha_gsurf_key), defaultValue);
    }

    /**
     * Sent as "Chave" in the body of both confirmation requests.
     */
    private String getKey() {
        SharedPreferences sharedPref = getApplicationContext().getSharedPreferences(
                "pref", Context.MODE_PRIVATE);

        String defaultValue = getResources().getString(R.string.chave_login_default_value);
        return sharedPref.getString(getString(R.string.chave_login_key), defaultValue);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The four checks are independent, but a request code can match only one of them. Result
        // codes other than RESULT_OK and RESULT_CANCELED show nothing and stop the flow.
        if(requestCode == GSURF_VERIFICAR_USUARIO) {
            // Make sure the request was successful
            if (resultCode == RESULT_OK) {
               // Access is already confirmed here, so the chosen operation runs without a login.
               mensagem("Usuário logado, transações podem ser realizadas");
                if(cancelar)
                {
                    realizarCancelamento();
                }
                else
                {
                    realizarPagamento();
                }

            }
            else if (resultCode == RESULT_CANCELED)
            {
                // Exibir mensagem que usuário não está logado, apresentar tela de login do usuário no gsurf.
                mensagem("Atenção. É necessário realizar login no GSurf.");

                // Realizar o Login
                realizarLogin();
            }
        }

        // After a successful login the operation runs directly; access is not checked again.
        if(requestCode == GSURF_REALIZAR_LOGIN) {
            // Make sure the request was successful
            if (resultCode == RESULT_OK) {
                mensagem("Usuário logado com sucesso, liberado para transações");
                if(cancelar)
                {
                    realizarCancelamento();
                }
                else
                {
                    realizarPagamento();
                }
            }
            else if (resultCode == RESULT_CANCELED)
            {
                // Exibir mensagem que não foi possivel logar, parâmetros inválidos ou serviço está parado.
                mensagem("Problema ao realizar login, parâmetros inválidos");
            }
        }

        // Copies every extra the terminal app returned into a new transaction; absent numbers
        // become 0 and absent strings null.
        if(requestCode == GSURF_VENDA) {
            // Make sure the request was successful
            if (resultCode == RESULT_OK) {

                transaction = new GsurfSC3Transaction();
                transaction.setTransactionType(data.getIntExtra("obj_transaction_type", 0));
                transaction.setCardType(data.getIntExtra("obj_transaction_card_type", 0));
                transaction.setPaymentType(data.getIntExtra("obj_transaction_payment_type", 0));
                transaction.setValue(data.getDoubleExtra("obj_transaction_sale_value", 0.0));
                transaction.setInstallments(data.getIntExtra("obj_transaction_installments", 0));
                transaction.setDocNumber(data.getStringExtra("obj_transaction_doc_number"));
                transaction.setCustomerVoucher(data.getStringExtra("obj_transaction_customer_voucher"));
                transaction.setMerchantVoucher(data.getStringExtra("obj_transaction_merchant_voucher"));
                transaction.setDocNumberSitef(data.getStringExtra("obj_transaction_doc_number_sitef"));
                transaction.setEntity(data.getStringExtra("obj_transaction_entity"));
                transaction.setCardNumber(data.getStringExtra("obj_transaction_card_number"));
                transaction.setModality(data.getStringExtra("obj_transaction_modality"));
                // getSerializableExtra returns null when the date is absent, so the cast gives a
                // null date rather than failing.
                transaction.setDate((Date) data.getSerializableExtra("obj_transaction_date"));
                transaction.setConfirmationData(data.getStringExtra("obj_transaction_confirmation_data"));
                transaction.setCardOwner(data.getStringExtra("obj_transaction_card_owner"));
                transaction.setCardDue(data.getStringExtra("obj_transaction_card_due"));
                transaction.setCardPan(data.getStringExtra("obj_transaction_card_pan"));
                transaction.setAcquirer(data.getStringExtra("obj_transaction_acquirer"));

                // The activity stays open until the gateway task reports back in onPostExecute.
                salvarPagamentoRealizado();

            }
            else if (resultCode == RESULT_CANCELED) {

                mensagem("Problema ao realizar a transação.");
            }
        }

        if(requestCode == GSURF_CANCELAMENTO) {
            // Make sure the request was successful
            if (resultCode == RESULT_OK) {

                // Same copy as in the sale branch, so any change to the extra keys must be made in
                // both places.
                transaction = new GsurfSC3Transaction();
                transaction.setTransactionType(data.getIntExtra("obj_transaction_type", 0));
                transaction.setCardType(data.getIntExtra("obj_transaction_card_type", 0));
                transaction.setPaymentType(data.getIntExtra("obj_transaction_payment_type", 0));
                transaction.setValue(data.getDoubleExtra("obj_transaction_sale_value", 0.0));
                transaction.setInstallments(data.getIntExtra("obj_transaction_installments", 0));
                transaction.setDocNumber(data.getStringExtra("obj_transaction_doc_number"));
                transaction.setCustomerVoucher(data.getStringExtra("obj_transaction_customer_voucher"));
                transaction.setMerchantVoucher(data.getStringExtra("obj_transaction_merchant_voucher"));
                transaction.setDocNumberSitef(data.getStringExtra("obj_transaction_doc_number_sitef"));
                transaction.setEntity(data.getStringExtra("obj_transaction_entity"));
                transaction.setCardNumber(data.getStringExtra("obj_transaction_card_number"));
                transaction.setModality(data.getStringExtra("obj_transaction_modality"));
                transaction.setDate((Date) data.getSerializableExtra("obj_transaction_date"));
                transaction.setConfirmationData(data.getStringExtra("obj_transaction_confirmation_data"));
                transaction.setCardOwner(data.getStringExtra("obj_transaction_card_owner"));
                transaction.setCardDue(data.getStringExtra("obj_transaction_card_due"));
                transaction.setCardPan(data.getStringExtra("obj_transaction_card_pan"));
                transaction.setAcquirer(data.getStringExtra("obj_transaction_acquirer"));

                // Posts to the cancellation endpoint instead of the payment one.
                salvarCancelamentoRealizado();

            }
            else if (resultCode == RESULT_CANCELED) {
                mensagem("Problema ao realizar o cancelamento.");
            }
        }
    }

    /**
     * Base address only; each task appends the service path.
     */
    private String getUrl() {
        SharedPreferences sharedPref = getApplicationContext().getSharedPreferences(
                "pref", Context.MODE_PRIVATE);

        String defaultValue = getResources().getString(R.string.endereco_api_default_value);
        return sharedPref.getString(getString(R.string.endereco_api_key), defaultValue);
    }

    /**
     * The gateway answers its own refusals with 200, in "Errors": the first description, or null
     * when there is none.
     */
    private String primeiroErro(String content) throws JSONException {
        // For example, {"Errors":[{"Description":"x"}]} gives "x", while an empty or missing
        // "Errors" gives null. An entry without "Description" gives "" through optString, which is
        // still non-null and so counts as a failure. A body that is not JSON throws JSONException
        // to the caller.
        JSONArray jsonErros = new JSONObject(content).optJSONArray("Errors");
        return jsonErros != null && jsonErros.length() > 0 ? jsonErros.getJSONObject(0).optString("Description") : null;
    }



    /**
     * Inner, non-static class, so it can call the activity's getUrl, mensagem, setResult and
     * finish, and read transacaoID.
     */
    public class SalvarCancelamentoRealizado extends AsyncTask<Void, Void, String> {
        /**
         * Null means success. It is set in doInBackground and read in onPostExecute, which
         * AsyncTask runs on the main thread after the background work completes.
         */
        private String Error = null;
        private String Content = "";
        private final String transacaoId;
        private final String retornoPOS;
        private final String chave;
        private ProgressDialog progressDialog;

        public SalvarCancelamentoRealizado(String transacaoId, String retornoPOS, String chave, Context ctx) {
            this.transacaoId = transacaoId;
            this.retornoPOS = retornoPOS;
            this.chave = chave;
            this.progressDialog = new ProgressDialog(ctx);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setMessage("Carregando...");
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Not cancelable, so the user cannot dismiss the spinner while the request is in
            // flight.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }


        @Override
        protected String doInBackground(Void... params) {

            try {
                // The cast on the next line needs the configured base address to use https.
                URL url = new URL(getUrl()+"/Generated/gatewaySVC.svc/json/ConfirmarCancelamentoPOS");
                HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-type", "application/json");
                urlConnection.setRequestProperty("Accept", "application/json");
                urlConnection.setDoOutput(true);
                // A connect or read timeout surfaces as an IOException and ends up as the toast
                // message.
                urlConnection.setConnectTimeout(5000);
                urlConnection.setReadTimeout(10000);

                JSONObject jsonParam = new JSONObject();

                // The terminal result goes in as one JSON string under "RetornoPOS", not as a
                // nested object.
                jsonParam.put("TransacaoID", this.transacaoId);
                jsonParam.put("RetornoPOS", this.retornoPOS);
                jsonParam.put("Chave", this.chave);

                OutputStreamWriter os = new OutputStreamWriter(urlConnection.getOutputStream());
                os.write(jsonParam.toString());
                os.flush();

                // Status 200 or 201 only means the server answered; the body can still carry a
                // refusal, which primeiroErro picks up.
                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_CREATED || urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {

                    BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

                    StringBuilder sb = new StringBuilder();
                    String line = null;

                    // Read Server Response
                    while ((line = reader.readLine()) != null) {
                        // Append server response in string
                        sb.append(line);
                    }

                    Content = sb.toString();

                    // Error stays null only when the response lists no errors.
                    this.Error = primeiroErro(Content);


                } else {
                    // Necessário tratar corretamente as mensagens de erros dos serviços
                    this.Error = "Não foi possivel salvar o pagamento";
                }

            } catch (MalformedURLException e) {
                // Caught before IOException because it is a subclass of it; the exception message
                // becomes the toast text.
                e.printStackTrace();
                Error = e.getMessage();

            } catch (IOException e) {
                e.printStackTrace();
                // Falls back to a fixed text when the exception has no message, so the toast is
                // never empty.
                Error = e.getMessage() != null ? e.getMessage() : "Não foi possivel salvar o pagamento";

            } catch (JSONException e) {
                e.printStackTrace();
                // Raised when the response body is not valid JSON.
                Error = e.getMessage();
            }

            // The outcome travels in Error; onPostExecute does not look at this return value.
            return "OK";
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            // Close progress dialog
            progressDialog.dismiss();

            // On failure only a toast appears and the activity stays open; the user can still
            // leave with the button, which returns RESULT_FIRST_USER.
            if(Error != null)
            {
                Toast.makeText(RealizarPagamentoActivity.this, Error, Toast.LENGTH_SHORT).show();
            }
            else {
                mensagem("Transação realizada com sucesso");

                Intent resultIntent = new Intent();
                // Uses the activity's transacaoID, the same value this task sent as transacaoId.
                resultIntent.putExtra("transacaoIDPaga",transacaoID);
                setResult(Activity.RESULT_OK, resultIntent);
                finish();
            }
        }
    }



    /**
     * Same request and result handling as SalvarCancelamentoRealizado, but posts to the payment
     * confirmation endpoint.
     */
    public class SalvarPagamentoRealizado extends AsyncTask<Void, Void, String> {
        private String Error = null;
        private String Content = "";
        private final String transacaoId;
        private final String retornoPOS;
        private final String chave;
        private ProgressDialog progressDialog;

        public SalvarPagamentoRealizado(String transacaoId, String retornoPOS, String chave, Context ctx) {
            this.transacaoId = transacaoId;
            this.retornoPOS = retornoPOS;
            this.chave = chave;
            this.progressDialog = new ProgressDialog(ctx);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setMessage("Carregando...");
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }


        @Override
        protected String doInBackground(Void... params) {

            try {
                // Only the endpoint differs from the cancellation task.
                URL url = new URL(getUrl()+"/Generated/gatewaySVC.svc/json/ConfirmarPagamentoPOS");
                HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-type", "application/json");
                urlConnection.setRequestProperty("Accept", "application/json");
                urlConnection.setDoOutput(true);
                urlConnection.setConnectTimeout(5000);
                urlConnection.setReadTimeout(10000);

                JSONObject jsonParam = new JSONObject();

                jsonParam.put("TransacaoID", this.transacaoId);
                jsonParam.put("RetornoPOS", this.retornoPOS);
                jsonParam.put("Chave", this.chave);

                OutputStreamWriter os = new OutputStreamWriter(urlConnection.getOutputStream());
                os.write(jsonParam.toString());
                os.flush();

                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_CREATED || urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {

                    BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

                    StringBuilder sb = new StringBuilder();
                    String line = null;

                    // Read Server Response
                    while ((line = reader.readLine()) != null) {
                        // Append server response in string
                        sb.append(line);
                    }

                    Content = sb.toString();

                    // Error stays null only when the response lists no errors.
                    this.Error = primeiroErro(Content);


                } else {
                    // Necessário tratar corretamente as mensagens de erros dos serviços
                    this.Error = "Não foi possivel salvar o pagamento";
                }

            } catch (MalformedURLException e) {
                e.printStackTrace();
                Error = e.getMessage();

            } catch (IOException e) {
                e.printStackTrace();
                // Falls back to a fixed text when the exception has no message, so the toast is
                // never empty.
                Error = e.getMessage() != null ? e.getMessage() : "Não foi possivel salvar o pagamento";

            } catch (JSONException e) {
                e.printStackTrace();
                Error = e.getMessage();
            }

            return "OK";
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            // Close progress dialog
            progressDialog.dismiss();

            // On success the caller gets RESULT_OK with "transacaoIDPaga"; on failure the activity
            // stays open with a toast.
            if(Error != null)
            {
                Toast.makeText(RealizarPagamentoActivity.this, Error, Toast.LENGTH_SHORT).show();
            }
            else {
                mensagem("Transação realizada com sucesso");

                Intent resultIntent = new Intent();
                resultIntent.putExtra("transacaoIDPaga",transacaoID);
                setResult(Activity.RESULT_OK, resultIntent);
                finish();
            }
        }
    }
}
