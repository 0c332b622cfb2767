/*
 * Shows a summary of one transaction and starts the payment for it. ConsultarTransacao parses the
 * received JSON into an HTML summary and saves the amount, payment type, installment count and ID.
 * The pay button later sends those values to RealizarPagamentoActivity, and onActivityResult
 * passes that screen's result back to the caller.
 */
package br.com.mivolor.app;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PagamentoActivity extends AppCompatActivity {

    TextView tvResumo;
    Button btComprar;
    /**
     * These fields, with transacaoID, are filled only by ConsultarTransacao and are read when the
     * button is pressed. After a parse failure they keep what was set before it, and the button is
     * hidden.
     */
    double valor;
    int tipoPagamento;
    int parcelas;
    Boolean acionadoPorIntent = false;
    String transacaoID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pagamento);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.drawable.logo_branco);
        tvResumo = findViewById(R.id.tvResumo);

        Intent intent = getIntent();

        String resultJson = intent.getStringExtra("resultJson");
        acionadoPorIntent = intent.getBooleanExtra("acionadoPorIntent", false);

        // Runs before btComprar is looked up, so its catch hides the button through findViewById
        // rather than the field.
        ConsultarTransacao(resultJson);

        btComprar = findViewById(R.id.btCobrancaPagar);
        btComprar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The values come from the parsed transaction. For example, ValorPagamento 12.5
                // and TotalParcelas 3 send valor 12.5 and parcelas 3.
                final Intent intent = new Intent(PagamentoActivity.this, RealizarPagamentoActivity.class);
                intent.putExtra("valor", valor);
                intent.putExtra("parcelas", parcelas);
                intent.putExtra("tipoPagamento", tipoPagamento);
                intent.putExtra("transacaoID", transacaoID);
                intent.putExtra("acionadoPorIntent", acionadoPorIntent);

                startActivityForResult(intent, 1);

            }
        });
    }

    public void onActivityResult(int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes the result up and closes on RESULT_OK, or always in the intent-driven flow.
        // Otherwise the screen stays so payment can be retried.
        if (acionadoPorIntent || resultCode == RESULT_OK) {
            setResult(resultCode, data);
            finish();
        }
    }

    private void ConsultarTransacao(String resultJson) {
        try {
            Log.e("resultJson",resultJson);
            JSONObject jsonResponse = new JSONObject(resultJson);
            StringBuilder sb = new StringBuilder();

            // Montagem da transacao.
            JSONObject jsonTransacao = new JSONObject(jsonResponse.optString("Transacao"));
            // The received JSON must hold Transacao as an object or as text holding an object;
            // otherwise the parse above throws and the catch runs.
            sb.append(String.format("<b>%s</b><br/><br/>",jsonTransacao.optString("Estabelecimento")));


            //Montagem de itens.
            JSONArray jsonItensVenda = jsonTransacao.optJSONArray("ItensVenda");

            sb.append("<b>Sua Compra:</b><br/>");
            for (int i = 0 ; jsonItensVenda != null && i < jsonItensVenda.length(); i++){
                JSONObject jsonItem = new JSONObject(jsonItensVenda.getString(i));
                sb.append(String.format("%s<br/>", jsonItem.optString("Descricao")));
            }

            // optDouble gives NaN for a missing or non-numeric value, and NaN is then both stored
            // and printed.
            valor = jsonTransacao.optDouble("ValorPagamento");
            // %.2f follows the device's default locale, so 12.5 shows as 12.50 or 12,50 depending
            // on it.
            sb.append(String.format("<br/><b>Valor da Compra:</b> R$ %.2f<br/><br/>", jsonTransacao.optDouble("ValorPagamento")));

            // optInt gives 0 when the member is missing. The summary line below prints the raw
            // TotalParcelas text, not this number.
            tipoPagamento = jsonTransacao.optInt("TipoTransacao");
            parcelas = jsonTransacao.optInt("TotalParcelas");
            sb.append(String.format("<b>Total Parcelas:</b> %s<br/><br/>", jsonTransacao.optString("TotalParcelas")));

            // A missing Cliente throws here. None of the summary is then shown, because setText is
            // the last step.
            JSONObject jsonCliente = new JSONObject(jsonTransacao.optString("Cliente"));
            sb.append(String.format("<b>Nome: %s</b><br/>", jsonCliente.optString("Nome")));
            sb.append(String.format("Telefone: %s<br/>", jsonCliente.optString("Telefone")));
            sb.append(String.format("Cpf: %s<br/>",jsonCliente.optString("Documento")));
            sb.append(String.format("Pedido: %s<br/>",jsonTransacao.optString("Numero")));

            // Sent as transacaoID to the payment screen; it is "" when the member is absent.
            transacaoID = jsonTransacao.optString("ID");

            tvResumo.setText(Html.fromHtml(sb.toString()));

        } catch (JSONException e) {
            e.printStackTrace();
            // Nothing to pay from a transaction that could not be read.
            findViewById(R.id.btCobrancaPagar).setVisibility(View.INVISIBLE);
        }
    }



}
