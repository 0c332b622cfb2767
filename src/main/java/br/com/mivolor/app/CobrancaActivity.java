/*
 * Shows a sale's pending balance and its list of instalments, and sends the amount due to
 * RealizarPagamentoActivity for payment. onCreate reads the "resultJson" extra. CobrancaJson fills
 * the summary, the total label, valorPendente (kept as a digits-only string) and transacaoID. The
 * pay button turns valorPendente back into a decimal and starts the payment screen. The child's
 * result returns through onActivityResult, which decides whether this screen closes.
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

public class CobrancaActivity extends AppCompatActivity {
    TextView tvResumo;
    TextView tvTotalAPagar;
    Button btPagar;
    String transacaoID;
    /**
     * After CobrancaJson this holds the amount as digits only, e.g. "12345" for 123.45; onClick
     * divides it by 100.
     */
    String valorPendente;
    String parcelas;
    Boolean acionadoPorIntent = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cobranca);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.drawable.logo_branco);
        tvResumo = findViewById(R.id.tvResumoCobranca);
        tvTotalAPagar = findViewById(R.id.tvTotalAPagarCobranca);
        btPagar = findViewById(R.id.btCobrancaPagar);

        Intent intent = getIntent();
        String resultJson = intent.getStringExtra("resultJson");
        acionadoPorIntent = intent.getBooleanExtra("acionadoPorIntent", false);
        CobrancaJson(resultJson);

        btPagar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CobrancaActivity.this, RealizarPagamentoActivity.class);
                // Reverses the digit stripping: "12345" parses to 12345.0 and becomes 123.45.
                // Because the value was formatted with exactly two decimals first, the last two
                // digits are the cents.
                intent.putExtra("valor", Double.parseDouble(valorPendente) / 100);
                intent.putExtra("transacaoID", transacaoID);
                intent.putExtra("acionadoPorIntent", acionadoPorIntent);
                startActivityForResult(intent, 1);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // RESULT_FIRST_USER comes from the back button of RealizarPagamentoActivity. The child's
        // data is replaced by an empty Intent, so its extras never reach this screen's caller.
        if (acionadoPorIntent || resultCode == RESULT_FIRST_USER) {
            data = new Intent();
            setResult(resultCode, data);
            finish();
        }
    }

    private String converterDataJson(String dataJson) {
        return converterDataHora(dataJson, "dd/MM/yyyy");
    }

    private String converterDataHoraJson(String dataJson) {
        return converterDataHora(dataJson, "dd/MM/yyyy HH:mm");
    }

    /**
     * Same parsing as in CancelamentoActivity. It takes the digits between '(' and the first '-'
     * inside the parentheses as epoch milliseconds and formats them with the mask in the default
     * time zone.
     */
    private String converterDataHora(String dataJson, String mascara) {
        String substring = dataJson.substring(dataJson.indexOf("(") + 1, dataJson.indexOf(")"));
        long timeInMillis = Long.parseLong(substring.substring(0, substring.indexOf('-')));
        Date myDate = new Date(timeInMillis);
        SimpleDateFormat sdf = new SimpleDateFormat(mascara);
        return sdf.format(myDate);
    }

    /**
     * Appends the sale header, then for every transaction its instalment count and one coloured
     * line per instalment. It also sets the total label and valorPendente, hides the pay controls
     * when nothing is owed, and takes transacaoID from the Acoes array.
     */
    private void CobrancaJson(String resultJson) {
        try {
            Log.e("resultJson", resultJson);
            JSONObject jsonResponse = new JSONObject(resultJson);
            StringBuilder sb = new StringBuilder();

            JSONObject jsonDetalhesVenda = jsonResponse.optJSONObject("DetalhesVenda");

            if (jsonDetalhesVenda != null) {
                sb.append(String.format("<b>Data da Compra: %s</b><br/>", converterDataHoraJson(jsonDetalhesVenda.optString("DataCompra"))));
                sb.append(String.format("<b>Contrato: %s</b><br/>", jsonDetalhesVenda.optString("ReferenciaVenda")));
                // %.2f uses the default locale, so 1234.5 becomes "1234.50" or "1234,50". The line
                // after next strips either separator, giving "123450".
                valorPendente = String.format("%.2f", jsonDetalhesVenda.optDouble("ValorPendente"));
                tvTotalAPagar.setText("Total a pagar: R$ " + valorPendente);
                valorPendente = valorPendente.replaceAll(",", "").replaceAll("\\.", "");

                JSONArray jsonTransacoes = jsonDetalhesVenda.optJSONArray("Transacoes");
                // The null check in the loop condition means a missing Transacoes array simply
                // skips the instalment list.
                for (int i = 0; jsonTransacoes != null && i < jsonTransacoes.length(); i++) {
                    JSONObject jsonTransacao = new JSONObject(jsonTransacoes.getString(i));

                    sb.append(String.format("<br/><b>Total de Parcelas: %s</b><br/>", jsonTransacao.optString("NumeroParcelas")));
                    JSONArray jsonParcelas = jsonTransacao.optJSONArray("Parcelas");

                    for (int j = 0; j < jsonParcelas.length(); j++) {
                        JSONObject jsonParcela = new JSONObject(jsonParcelas.getString(j));

                        String cor = jsonParcela.optString("CorStatus");
                        String numero = jsonParcela.optString("NumeroParcela");
                        String data = converterDataJson(jsonParcela.optString("DataParcela"));
                        String status = jsonParcela.optString("Status");
                        String valor = String.format("R$ %.2f", jsonParcela.optDouble("Valor"));

                        // Each line reads as the instalment number with the ordinal sign, the due
                        // date, the formatted value and the status, wrapped in a span coloured
                        // with CorStatus.
                        sb.append(String.format("<span style='color: %s'><b>%sª %s</b> %s - %s</span><br/>", cor, numero, data, valor, status));
                    }
                }

                // A zero balance formats to "0.00" or "0,00", and stripping the separator turns
                // either one into "000".
                if (valorPendente.equals("000")) {
                    btPagar.setVisibility(View.INVISIBLE);
                    tvTotalAPagar.setVisibility(View.INVISIBLE);
                }

                JSONArray jsonAcoes = jsonDetalhesVenda.optJSONArray("Acoes");

                // Each action overwrites transacaoID, so the last entry in Acoes supplies the ID
                // sent with the payment.
                for (int i = 0; i < jsonAcoes.length(); i++) {
                    JSONObject jsonAcao = new JSONObject(jsonAcoes.getString(i));
                    transacaoID = jsonAcao.optString("TransacaoID");
                }

                tvResumo.setText(Html.fromHtml(sb.toString()));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
