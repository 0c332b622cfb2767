/*
 * Drives payments and cancellations from the app's screens into RealizarPagamentoActivity.
 * TelaTeste.terminal answers each terminal intent started for result with a TerminalStub reply.
 * The screen then confirms to the gateway. Afterwards the tests query the GatewayStub directly to
 * see what that confirmation changed in its memory: the NSU, RetornoPOS, paid items and instalment
 * statuses. They also check the action and extras of each intent sent to the terminal.
 */
package br.com.mivolor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation.ActivityResult;
import android.content.Intent;
import android.widget.ListView;

import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubs.TerminalStub;

/** Pay and cancel on the terminal stand-in, confirmed to the gateway stand-in. */
public class TerminalTest extends TelaTeste {
    /**
     * Prefix of the terminal app's intent actions; the tests append TRANSACTIONS, LOGIN or
     * VERIFY_USER.
     */
    private static final String TERMINAL = "com.cynevo.sc3.androidclient.";

    /**
     * abrir asserts that the click started RealizarPagamentoActivity and builds it from the Intent
     * that was sent.
     */
    private static RealizarPagamentoActivity clicarPagar(Activity tela, int botao) {
        tela.findViewById(botao).performClick();
        return abrir(tela, RealizarPagamentoActivity.class);
    }

    /**
     * Clicks the screen's button and runs the payment screen it opens against a terminal whose
     * user is logged in, until it closes; its result goes back to the screen.
     */
    private static List<Intent[]> pagar(Activity tela, int botao) {
        RealizarPagamentoActivity pagamento = clicarPagar(tela, botao);
        // With a logged-in terminal the sale is the second exchange, index 1, which is the one
        // callers read from the returned list.
        List<Intent[]> trocas = terminal(pagamento, new TerminalStub("operador01", "senha01", true));
        // The screen closes only after the gateway has accepted the confirmation. aguardar keeps
        // running the looper until then.
        aguardar(pagamento::isFinishing);
        assertEquals("Transação realizada com sucesso", texto(pagamento, R.id.tvStatusPagamento));
        // Hands RESULT_OK back to the screen that opened the payment, as Android would on return.
        devolver(pagamento, tela);
        return trocas;
    }

    /**
     * Calls the gateway object's responder in-process with LOJA01's key, skipping HTTPS. The ID is
     * sent both as TransacaoID and as Codigo, so the same helper serves ObterDadosTransacaoPorLink
     * and ConsultarTransacoesPOS.
     */
    private JSONObject link(String transacaoId, String operacao) throws Exception {
        return new JSONObject(gateway.responder(operacao, new JSONObject().put("Chave", "chave-loja01")
                .put("TransacaoID", transacaoId).put("Codigo", transacaoId).toString()));
    }

    @Test
    public void pagarUmCodigoConfirmaNoGateway() throws Exception {
        logarLoja01("senha01");
        PagamentoActivity tela = abrir(consultar("PAG100"), PagamentoActivity.class);
        RealizarPagamentoActivity pagamento = clicarPagar(tela, R.id.btCobrancaPagar);
        // Quotes and line breaks check that the voucher survives the JSON trip into
        // RetornoPOS.merchantVoucher unchanged.
        String comprovante = "VIA ESTABELECIMENTO\nLOJA \"EXEMPLO\"\nVALOR R$ 150,00";
        List<Intent[]> trocas = terminal(pagamento, new TerminalStub("operador01", "senha01", true) {
            @Override
            public ActivityResult responder(Intent pedido) {
                ActivityResult resposta = super.responder(pedido);
                // Answers that carry no data are passed on as they are.
                if (resposta.getResultData() != null) {
                    resposta.getResultData().putExtra("obj_transaction_merchant_voucher", comprovante);
                }
                return resposta;
            }
        });
        Intent venda = trocas.get(1)[0];
        assertEquals(TERMINAL + "TRANSACTIONS", venda.getAction());
        // These extras take PAG100's item data. The multi-item test sees other card and payment
        // types for another item.
        assertEquals(1, venda.getIntExtra("obj_transaction_type", 0));
        assertEquals(2, venda.getIntExtra("obj_transaction_card_type", 0));
        assertEquals(2, venda.getIntExtra("obj_transaction_payment_type", 0));
        assertEquals(3, venda.getIntExtra("obj_transaction_installments", 0));
        assertEquals(150.0, venda.getDoubleExtra("obj_transaction_sale_value", 0), 0);

        aguardar(pagamento::isFinishing);
        assertEquals("Transação realizada com sucesso", texto(pagamento, R.id.tvStatusPagamento));
        assertEquals(Activity.RESULT_OK, shadowOf(pagamento).getResultCode());
        // The result carries the ID of the item that was paid.
        assertEquals("T100", shadowOf(pagamento).getResultIntent().getStringExtra("transacaoIDPaga"));
        JSONObject transacao = link("T100", "ObterDadosTransacaoPorLink").getJSONObject("Transacao");
        // registrar copies docNumber from RetornoPOS into NsuHost, so it must equal the doc number
        // the terminal returned for the sale.
        assertEquals(trocas.get(1)[1].getStringExtra("obj_transaction_doc_number"), transacao.getString("NsuHost"));
        assertEquals("150.0", transacao.getJSONObject("RetornoPOS").getString("value"));
        assertEquals(comprovante, transacao.getJSONObject("RetornoPOS").getString("merchantVoucher"));
        // ConsultarTransacoesPOS leaves out items whose Transacao has Pago set, and the
        // confirmation set it, so PAG100 now lists none.
        assertEquals(0, link("PAG100", "ConsultarTransacoesPOS").getJSONArray("Itens").length());

        devolver(pagamento, tela);
        // Given RESULT_OK from the payment screen, PagamentoActivity also finishes with RESULT_OK.
        assertTrue(tela.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(tela).getResultCode());
    }

    @Test
    public void terminalSemLoginEntraComUsuarioESenhaGuardados() throws Exception {
        // The stored password differs from the terminal's, and the terminal starts without a
        // logged-in user.
        logarLoja01("errada");
        PagamentoActivity tela = abrir(consultar("PAG100"), PagamentoActivity.class);
        RealizarPagamentoActivity pagamento = clicarPagar(tela, R.id.btCobrancaPagar);
        List<Intent[]> trocas = terminal(pagamento, new TerminalStub("operador01", "senha01", false));
        // After the failed LOGIN no TRANSACTIONS request follows, so only two exchanges happen.
        assertEquals(2, trocas.size());
        assertEquals(TERMINAL + "LOGIN", trocas.get(1)[0].getAction());
        assertEquals("errada", trocas.get(1)[0].getStringExtra("login_password"));
        assertEquals("Problema ao realizar login, parâmetros inválidos", texto(pagamento, R.id.tvStatusPagamento));
        // Nothing was confirmed, so the item still has no NsuHost.
        assertFalse(link("T100", "ObterDadosTransacaoPorLink").getJSONObject("Transacao").has("NsuHost"));

        logarLoja01("senha01");
        // The same PagamentoActivity is still open after the failure, so its button can be clicked
        // again.
        pagamento = clicarPagar(tela, R.id.btCobrancaPagar);
        trocas = terminal(pagamento, new TerminalStub("operador01", "senha01", false));
        // Without a logged-in user the order is VERIFY_USER, LOGIN with the stored user and
        // password, then TRANSACTIONS.
        assertEquals(TERMINAL + "VERIFY_USER", trocas.get(0)[0].getAction());
        assertEquals("operador01", trocas.get(1)[0].getStringExtra("login_username"));
        assertEquals("senha01", trocas.get(1)[0].getStringExtra("login_password"));
        assertEquals(TERMINAL + "TRANSACTIONS", trocas.get(2)[0].getAction());
        aguardar(pagamento::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(pagamento).getResultCode());
    }

    @Test
    public void vendaRecusadaNaoConfirmaEVoltaAoInicio() throws Exception {
        logarLoja01("senha01");
        PagamentoActivity tela = abrir(consultar("PAG100"), PagamentoActivity.class);
        RealizarPagamentoActivity pagamento = clicarPagar(tela, R.id.btCobrancaPagar);
        // Results are handed in directly: VERIFY_USER succeeds with no data, then TRANSACTIONS
        // comes back cancelled with no data.
        shadowOf(pagamento).receiveResult(new Intent(TERMINAL + "VERIFY_USER"), Activity.RESULT_OK, null);
        // The terminal's screen closed with no result, as when the card is refused there.
        shadowOf(pagamento).receiveResult(new Intent(TERMINAL + "TRANSACTIONS"), Activity.RESULT_CANCELED, null);

        assertEquals("Problema ao realizar a transação.", texto(pagamento, R.id.tvStatusPagamento));
        assertFalse(link("T100", "ObterDadosTransacaoPorLink").getJSONObject("Transacao").has("NsuHost"));
        assertFalse(pagamento.isFinishing());
        pagamento.findViewById(R.id.btVoltarAoInicio).performClick();
        assertTrue(pagamento.isFinishing());
        // Going back to the start ends the screen with 1, Activity.RESULT_FIRST_USER, which is
        // neither RESULT_OK nor RESULT_CANCELED.
        assertEquals(1, shadowOf(pagamento).getResultCode());
        devolver(pagamento, tela);
        // On that result code PagamentoActivity stays open, unlike on RESULT_OK.
        assertFalse(tela.isFinishing());
    }

    @Test
    public void variosItensMarcamOPagoEFechamNoFim() {
        logarLoja01("senha01");
        MultiplosPagamentosActivity lista = abrir(consultar("PAG200"), MultiplosPagamentosActivity.class);
        ListView itens = lista.findViewById(R.id.listMultiplosPagamentos);
        shadowOf(itens).performItemClick(0);
        PagamentoActivity tela = abrir(lista, PagamentoActivity.class);
        Intent venda = pagar(tela, R.id.btCobrancaPagar).get(1)[0];
        // This item sends card type 1 and payment type 1, unlike PAG100's 2 and 2, so the extras
        // follow each item's data.
        assertEquals(1, venda.getIntExtra("obj_transaction_card_type", 0));
        assertEquals(1, venda.getIntExtra("obj_transaction_payment_type", 0));
        devolver(tela, lista);
        // The list marks the paid item and stays open while any item is unpaid.
        assertEquals("Entrada (PAGO)", itens.getItemAtPosition(0));
        assertFalse(lista.isFinishing());

        shadowOf(itens).performItemClick(0);
        // Clicking a paid item only shows a toast and opens nothing.
        assertEquals("Pagamento já realizado.", ShadowToast.getTextOfLatestToast());
        shadowOf(itens).performItemClick(1);
        tela = abrir(lista, PagamentoActivity.class);
        pagar(tela, R.id.btCobrancaPagar);
        devolver(tela, lista);
        // Once the last item is paid, the list finishes.
        assertTrue(lista.isFinishing());
    }

    @Test
    public void cancelarConfirmaNoGateway() throws Exception {
        logarLoja01("senha01");
        CancelamentoActivity tela = abrir(consultar("PAG300"), CancelamentoActivity.class);
        // Both screens are opened before any cancellation. The second is used later to try
        // cancelling the same sale again.
        CancelamentoActivity outraTela = abrir(consultar("PAG300"), CancelamentoActivity.class);
        Intent cancelamento = pagar(tela, R.id.btCancelamentoCancelar).get(1)[0];
        assertEquals(2, cancelamento.getIntExtra("obj_transaction_type", 0));
        // The cancellation sends the sale's authorisation number as the doc number, its date as a
        // Serializable java.util.Date, and the full 240.0.
        assertEquals("004512", cancelamento.getStringExtra("obj_transaction_doc_number"));
        assertEquals(new Date(1764590400000L), cancelamento.getSerializableExtra("obj_transaction_date"));
        assertEquals(240.0, cancelamento.getDoubleExtra("obj_transaction_sale_value", 0), 0);
        assertTrue(tela.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(tela).getResultCode());

        // The gateway adds Cancelamento only while some transaction of the sale still has
        // CancelamentoPendente, and the confirmation cleared it.
        assertFalse(link("PAG300", "ConsultarTransacoesPOS").has("Cancelamento"));
        JSONObject transacao = link("V300", "ObterDadosTransacaoPorLink").getJSONObject("DetalhesVenda")
                .getJSONArray("Transacoes").getJSONObject(0);
        assertFalse(transacao.getBoolean("CancelamentoPendente"));
        // A confirmed cancellation sets every instalment of that transaction to Cancelado.
        assertEquals("Cancelado", transacao.getJSONArray("Parcelas").getJSONObject(0).getString("Status"));

        // The same sale cancelled again from a screen opened before: the gateway refuses it.
        RealizarPagamentoActivity outro = clicarPagar(outraTela, R.id.btCancelamentoCancelar);
        terminal(outro, new TerminalStub("operador01", "senha01", true));
        aguardar(() -> ShadowToast.getTextOfLatestToast() != null);
        // confirmar refuses the second cancellation because the flag is already false. The error
        // shows as a toast and the screen stays open.
        assertEquals("Nenhum cancelamento pendente para a transação.", ShadowToast.getTextOfLatestToast());
        assertFalse(outro.isFinishing());
    }

    @Test
    public void linkDeOutroAppPagaOPendenteEDevolveOResultado() throws Exception {
        logarLoja01("senha01");
        MainActivity main = link("V400");
        CobrancaActivity tela = abrir(main, CobrancaActivity.class);
        Intent venda = pagar(tela, R.id.btCobrancaPagar).get(1)[0];
        // The sale value sent is the sale's pending total.
        assertEquals(200.5, venda.getDoubleExtra("obj_transaction_sale_value", 0), 0);

        JSONObject detalhes = link("V400", "ObterDadosTransacaoPorLink").getJSONObject("DetalhesVenda");
        // confirmar turned every Pendente instalment of the sale into Pago, and detalhes sums only
        // Pendente ones, so nothing is left pending.
        assertEquals(0, detalhes.getDouble("ValorPendente"), 0);
        JSONArray parcelas = detalhes.getJSONArray("Transacoes").getJSONObject(0).getJSONArray("Parcelas");
        assertEquals("Pago", parcelas.getJSONObject(2).getString("Status"));
        assertTrue(tela.isFinishing());
        devolver(tela, main);
        // The charge screen's RESULT_OK makes the MainActivity started by the link finish with
        // RESULT_OK, which goes back to the app that sent the link.
        assertTrue(main.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(main).getResultCode());
    }
}
