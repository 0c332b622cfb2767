/*
 * Shows a sale that has a transaction waiting to be cancelled, and hands that transaction to
 * RealizarPagamentoActivity to carry out the cancellation. onCreate reads the sale JSON from the
 * "resultJson" extra. CancelamentoJson then fills the summary text and the fields transacaoID,
 * docNumber, tipoPagamento, dataPagamento and valorPendente. The button's listener forwards those
 * fields with "cancelar" set to true. The child's result comes back through onActivityResult,
 * which decides whether this screen passes it on and closes.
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

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CancelamentoActivity extends AppCompatActivity {
    TextView tvResumo;
    TextView tvTotalACancelar;
    Button btCancelar;
    /**
     * These fields are filled by CancelamentoJson from the pending transaction. If several
     * transactions are pending, each match overwrites them, so the last one in the array wins.
     */
    String transacaoID;
    String dataPagamento;
    String docNumber;
    Integer tipoPagamento;
    Double valorPendente;
    /**
     * Copied from the incoming intent and passed on to the child, so the payment screen also knows
     * the flow started from an external caller.
     */
    Boolean acionadoPorIntent = false;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // When started by an external intent, any result is passed back and this screen closes;
        // otherwise it closes only on OK.
        if (acionadoPorIntent || resultCode == RESULT_OK) {
            // The child's data Intent, extras included, is passed up unchanged.
            setResult(resultCode, data);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cancelamento);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.drawable.logo_branco);
        tvResumo = findViewById(R.id.tvResumoCancelamento);
        tvTotalACancelar = findViewById(R.id.tvTotalACancelar);
        btCancelar = findViewById(R.id.btCancelamentoCancelar);

        Intent intent = getIntent();
        String resultJson = intent.getStringExtra("resultJson");
        acionadoPorIntent = intent.getBooleanExtra("acionadoPorIntent", false);
        // Must run after the views are bound, because it writes to tvTotalACancelar, btCancelar
        // and tvResumo.
        CancelamentoJson(resultJson);

        btCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CancelamentoActivity.this, RealizarPagamentoActivity.class);
                // Sends ValorTransacao as it was read, with no scaling by 100.
                intent.putExtra("valor", valorPendente);
                intent.putExtra("docNumber", docNumber);
                intent.putExtra("cancelar", true);
                intent.putExtra("transacaoID", transacaoID);
                intent.putExtra("tipoPagamento", tipoPagamento);
                intent.putExtra("dataPagamento", dataPagamento);
                intent.putExtra("acionadoPorIntent", acionadoPorIntent);
                // The request code is 1; onActivityResult never checks it.
                startActivityForResult(intent, 1);
            }
        });
    }

    private String converterDataJson(String dataJson) {
        return converterDataHora(dataJson, "dd/MM/yyyy");
    }

    private String converterDataHoraJson(String dataJson) {
        return converterDataHora(dataJson, "dd/MM/yyyy HH:mm");
    }

    /**
     * Expects text such as "(1500000000000-0300)" somewhere in the string. It takes what lies
     * between the parentheses, parses the digits before the first '-' (here 1500000000000) as
     * epoch milliseconds and drops the rest. It then formats the instant with the mask in the
     * device's default time zone. Input with no '(' , ')' or '-' in that order throws.
     */
    private String converterDataHora(String dataJson, String mascara) {
        String substring = dataJson.substring(dataJson.indexOf("(") + 1, dataJson.indexOf(")"));
        long timeInMillis = Long.parseLong(substring.substring(0, substring.indexOf('-')));
        Date myDate = new Date(timeInMillis);
        SimpleDateFormat sdf = new SimpleDateFormat(mascara);
        return sdf.format(myDate);
    }

    /**
     * Builds the HTML summary in sb: first the sale header, then a payment-date line and an
     * authorization line for each transaction flagged CancelamentoPendente. A JSONException is
     * only printed, and the summary text is then not set.
     */
    private void CancelamentoJson(String resultJson) {
        try {
            Log.e("resultJson", resultJson);
            JSONObject jsonResponse = new JSONObject(resultJson);
            StringBuilder sb = new StringBuilder();

            JSONObject jsonDetalhesVenda = jsonResponse.optJSONObject("DetalhesVenda");

            // With no DetalhesVenda object nothing is shown, and the button keeps the visibility
            // set in the layout.
            if (jsonDetalhesVenda != null) {
                sb.append(String.format("<b>Data da Compra: %s</b><br/>", converterDataHoraJson(jsonDetalhesVenda.optString("DataCompra"))));
                sb.append(String.format("<b>Contrato: %s</b><br/>", jsonDetalhesVenda.optString("ReferenciaVenda")));
                sb.append(String.format("<b>Cliente: %s</b><br/>", jsonDetalhesVenda.optString("NomeCliente")));

                JSONArray jsonTransacoes = jsonDetalhesVenda.optJSONArray("Transacoes");
                Boolean cancelamento = false;
                for (int j = 0; j < jsonTransacoes.length(); j++) {
                    // Each element is re-parsed from its string form into its own JSONObject.
                    JSONObject jsonTransacao = new JSONObject(jsonTransacoes.getString(j));
                    if (jsonTransacao.optBoolean("CancelamentoPendente")) {
                        cancelamento = true;
                        transacaoID = jsonTransacao.optString("TransacaoID");
                        docNumber = jsonTransacao.optString("NsuHost");
                        tipoPagamento = jsonTransacao.optInt("TipoPagamento");
                        dataPagamento = jsonTransacao.optString("DataPagamento");
                        valorPendente = jsonTransacao.optDouble("ValorTransacao");
                        // Rewritten on each match, so the total shown is that of the last pending
                        // transaction, not a sum.
                        tvTotalACancelar.setText("Total a cancelar: R$ " + valorPendente);

                        sb.append(String.format("<b><br/>Data do Pagamento: %s</b><br/>", converterDataJson(dataPagamento)));
                        sb.append(String.format("<b>Autorização: %s</b><br/>", docNumber));
                    }
                }

                // Hidden only when no transaction is pending cancellation.
                if (!cancelamento) {
                    btCancelar.setVisibility(View.INVISIBLE);
                    tvTotalACancelar.setVisibility(View.INVISIBLE);
                }

                // Html.fromHtml renders the <b> and <br/> tags built above into styled text.
                tvResumo.setText(Html.fromHtml(sb.toString()));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
