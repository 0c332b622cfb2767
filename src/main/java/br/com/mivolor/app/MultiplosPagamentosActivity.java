/*
 * Lists several pending payments from one lookup response and lets the user pay them one at a
 * time. carregarMultiplosPagamentos turns each Itens entry into a Pagamento, keeping its raw text
 * for PagamentoActivity and its transaction ID for matching. The list rows follow the same order
 * as pagamentos, so a clicked position indexes pagamentos directly. When a payment screen returns,
 * onActivityResult marks the matching item paid, redraws the list, and closes with that result
 * once no item is pending.
 */
package br.com.mivolor.app;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MultiplosPagamentosActivity extends AppCompatActivity {

    ListView listview;
    TextView tvNotas;
    /**
     * Copied from the caller and passed on to each payment screen. It also decides whether non-OK
     * results are processed.
     */
    Boolean acionadoPorIntent = false;

    /**
     * Source for the rows. atualizarLista rebuilds the adapter from it, so list positions and
     * indexes stay aligned.
     */
    ArrayList<Pagamento> pagamentos = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multiplos_pagamentos);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.drawable.logo_branco);
        Intent intent = getIntent();

        String resultJson = intent.getStringExtra("resultJson");
        acionadoPorIntent = intent.getBooleanExtra("acionadoPorIntent", false);
        listview = findViewById(R.id.listMultiplosPagamentos);
        tvNotas = findViewById(R.id.tvNotas);

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {

                Pagamento pag = pagamentos.get(position);
                abrirTelaDePagamento(pag);
            }
        });

        carregarMultiplosPagamentos(resultJson);
    }

    public void abrirTelaDePagamento(Pagamento pag){
        // Paid items stay listed but cannot be opened again.
        if (pag.isPago()){
            Toast.makeText(this, "Pagamento já realizado.", Toast.LENGTH_SHORT).show();
        }else{
            final Intent intent = new Intent(this, PagamentoActivity.class);
            // The item's own text is passed, and PagamentoActivity parses it for its Transacao
            // member.
            intent.putExtra("resultJson", pag.getTransacao());
            intent.putExtra("acionadoPorIntent", acionadoPorIntent);
            startActivityForResult(intent, 1);
        }
    }

    public void atualizarLista(){
        ArrayList<String> ar = new ArrayList<>();

        for(int i = 0; i < pagamentos.size(); i++){
            ar.add(pagamentos.get(i).getDescricao());
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                this, android.R.layout.simple_list_item_1, ar);

        listview.setAdapter(adapter);
    }

    public void onActivityResult(int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // In the intent-driven flow, the result is processed even for other result codes.
        if (acionadoPorIntent || resultCode == RESULT_OK) {

            // The paid transaction's ID comes from the transacaoIDPaga extra. With no data nothing
            // matches, and the loop only recounts pending items.
            String transacaoPaga = data != null ? data.getStringExtra("transacaoIDPaga") : null;

            boolean pagamentosPendentes = false;

            for(int i = 0; i < pagamentos.size(); i++){
                if (pagamentos.get(i).getTransacaoId().equals(transacaoPaga)){
                    // Every item whose ID matches is marked, and the suffix shows the paid state
                    // in the row text.
                    pagamentos.get(i).setDescricao(pagamentos.get(i).getDescricao() + " (PAGO)");
                    pagamentos.get(i).setPago(true);
                }

                if (!pagamentos.get(i).isPago()){
                    pagamentosPendentes = true;
                }
            }

            atualizarLista();

            // With nothing left pending, the last result goes back to MainActivity, which also
            // closes in the intent-driven flow. An empty list also counts as nothing pending.
            if (!pagamentosPendentes){
                setResult(resultCode, data);
                finish();
            }


        }
    }

    public void carregarMultiplosPagamentos(String resultJson){

        try {
            JSONObject jsonResponse = new JSONObject(resultJson);

            // optString gives "" when Notas is absent, which renders as empty text.
            String notasHtml = jsonResponse.optString("Notas");
            tvNotas.setText(Html.fromHtml(notasHtml));

            JSONArray jsonItens = jsonResponse.optJSONArray("Itens");

            for (int j = 0; jsonItens != null && j < jsonItens.length(); j++) {
                String transacao = jsonItens.getString(j);
                JSONObject jsonItem = new JSONObject(transacao);

                String descricao = jsonItem.optString("Descricao");
                Pagamento pag = new Pagamento();
                pag.setPago(false);
                pag.setDescricao(descricao);
                // The whole item text is kept so it can be passed unchanged to PagamentoActivity.
                pag.setTransacao(transacao);

                // A missing or malformed Transacao throws JSONException and ends the loop before
                // atualizarLista. No rows are then shown, although earlier items were already
                // added to pagamentos.
                JSONObject jsonTransacao = new JSONObject(jsonItem.optString("Transacao"));
                pag.setTransacaoId(jsonTransacao.optString("ID"));

                pagamentos.add(pag);
            }

            atualizarLista();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * State of one row. descricao is the shown text and gains " (PAGO)" when paid; transacao is
     * the raw item JSON passed on; transacaoId is matched against returned results.
     */
    public class Pagamento {
        boolean pago;
        String descricao;
        String transacao;
        String transacaoId;

        public boolean isPago() {
            return pago;
        }

        public void setPago(boolean pago) {
            this.pago = pago;
        }

        public String getDescricao() {
            return descricao;
        }

        public void setDescricao(String descricao) {
            this.descricao = descricao;
        }

        public String getTransacao() {
            return transacao;
        }

        public void setTransacao(String transacao) {
            this.transacao = transacao;
        }

        public String getTransacaoId() {
            return transacaoId;
        }

        public void setTransacaoId(String transacaoId) {
            this.transacaoId = transacaoId;
        }
    }

}
