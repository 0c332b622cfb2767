/*
 * Runs LoginActivity and MainActivity under Robolectric against the GatewayStub that TelaTeste
 * starts before each test. It checks what the app stores in "pref", which toast it shows and which
 * screen it opens next. Login is checked on success, on a gateway error and on network failures.
 * Codes and links are checked for where they lead and what the opened screen shows. Some tests
 * restart the gateway with a text change applied to every answer, so the app must also read JSON
 * written another way.
 */
package br.com.mivolor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.net.ServerSocket;
import java.util.function.UnaryOperator;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Log in and look-ups, against the gateway stand-in. */
public class GatewayTest extends TelaTeste {
    /** A gateway that leaves out an empty "Errors". */
    private static final UnaryOperator<String> SEM_ERROS_VAZIOS = resposta -> resposta.replace("\"Errors\":[],", "");

    /**
     * Builds a fresh LoginActivity, types the code and clicks login, then runs the looper until
     * any toast exists. It returns "<finishing> <toast>" so one assertEquals checks both whether
     * the screen closed and the message, e.g. "true Informações salvas com sucesso.".
     */
    private static String logar(String codigo) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.etCodigoLogin)).setText(codigo);
        login.findViewById(R.id.btLogin).performClick();
        aguardar(() -> ShadowToast.getTextOfLatestToast() != null);
        return login.isFinishing() + " " + ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void loginGuardaChaveUsuarioESenha() throws Exception {
        // Each answer loses the text "Errors":[], so the login must succeed when the key is absent
        // and not only when it is empty.
        iniciarGateway(SEM_ERROS_VAZIOS);
        assertEquals("true Informações salvas com sucesso.", logar("LOJA02"));
        // The key, user and password come from LOJA02's entry in stubs/gateway.json through the
        // InicializarPOS answer.
        assertEquals("chave-loja02", lerPref(R.string.chave_login_key));
        assertEquals("operador02", lerPref(R.string.usuario_gsurf_key));
        assertEquals("senha02", lerPref(R.string.senha_gsurf_key));
    }

    @Test
    public void loginComCodigoDesconhecidoMostraOErroDoGateway() throws Exception {
        // "false" means the login screen stays open. The toast is the gateway's description
        // followed by a space.
        assertEquals("false Estabelecimento não encontrado. ", logar("LOJA99"));
        assertNull(lerPref(R.string.chave_login_key));

        // A server that takes the connection and never answers.
        try (ServerSocket mudo = new ServerSocket(0)) {
            // No accept() is ever called on this socket, but the connection is still taken, so the
            // app's read times out. That timeout must end within aguardar's 15-second limit.
            salvar(R.string.endereco_api_key, "https://localhost:" + mudo.getLocalPort());
            // Without this reset, logar's wait would end at once on the previous error toast.
            ShadowToast.reset();
            assertEquals("false Read timed out", logar("LOJA01"));
        }
        assertNull(lerPref(R.string.chave_login_key));
    }

    @Test
    public void codigoComUmItemAbreOPagamento() throws Exception {
        iniciarGateway(SEM_ERROS_VAZIOS);
        logarLoja01("senha01");
        // abrir waits until MainActivity starts its next screen, asserts that it is
        // PagamentoActivity and builds it from the sent Intent.
        String resumo = texto(abrir(consultar("PAG100"), PagamentoActivity.class), R.id.tvResumo);
        for (String parte : new String[] {"Loja Exemplo", "Camiseta azul", "Boné preto", "R$ 150", "Total Parcelas: 3",
                "Maria Silva", "(11) 91234-5678", "123.456.789-09", "Pedido: 1001"}) {
            // The whole summary goes into the failure message, so a missing piece shows what was
            // there instead.
            assertTrue(parte + " em " + resumo, resumo.contains(parte));
        }
    }

    @Test
    public void codigoComVariosItensListaEAbreOEscolhido() {
        logarLoja01("senha01");
        // PAG200 has several unpaid items, so MainActivity opens the list rather than a single
        // payment.
        MultiplosPagamentosActivity lista = abrir(consultar("PAG200"), MultiplosPagamentosActivity.class);
        assertEquals("Escolha um pagamento", texto(lista, R.id.tvNotas));
        ListView itens = lista.findViewById(R.id.listMultiplosPagamentos);
        assertEquals("Entrada", itens.getItemAtPosition(0));
        assertEquals("Frete", itens.getItemAtPosition(1));

        // Clicking the second item opens PagamentoActivity for "Frete", whose summary carries its
        // own order number.
        shadowOf(itens).performItemClick(1);
        assertTrue(texto(abrir(lista, PagamentoActivity.class), R.id.tvResumo).contains("Pedido: 2002"));
    }

    @Test
    public void codigoComCancelamentoPendenteAbreOCancelamento() {
        logarLoja01("senha01");
        // For PAG300 the gateway adds Cancelamento and DetalhesVenda, because a transaction of
        // that sale has CancelamentoPendente; that routes to CancelamentoActivity.
        CancelamentoActivity cancelamento = abrir(consultar("PAG300"), CancelamentoActivity.class);
        String resumo = texto(cancelamento, R.id.tvResumoCancelamento);
        assertTrue(resumo, resumo.contains("Contrato: CT-300") && resumo.contains("Cliente: Carlos Pereira")
                && resumo.contains("Autorização: 004512"));
        // The total is written as the plain double text "240.0", while the charge screen's amounts
        // below accept either decimal separator.
        assertEquals("Total a cancelar: R$ 240.0", texto(cancelamento, R.id.tvTotalACancelar));
        assertEquals(View.VISIBLE, cancelamento.findViewById(R.id.btCancelamentoCancelar).getVisibility());
    }

    @Test
    public void acionadoPorOutroAppAbreATelaDoLink() throws Exception {
        logarLoja01("senha01");
        MainActivity main = link("V400");
        // Started by a link, MainActivity hides its manual code entry with INVISIBLE, not GONE.
        for (int id : new int[] {R.id.etCodigo, R.id.btTestarPagamento, R.id.tvLabelDescricao}) {
            assertEquals(View.INVISIBLE, main.findViewById(id).getVisibility());
        }
        CobrancaActivity cobranca = abrir(main, CobrancaActivity.class);
        String resumo = texto(cobranca, R.id.tvResumoCobranca);
        // (?s) lets .* cross the summary's line breaks. The pattern checks the third instalment's
        // line: a dd/MM/yyyy date, 100.50 with either separator, and status Pendente.
        assertTrue(resumo, resumo.contains("Contrato: CT-400") && resumo.contains("Total de Parcelas: 3")
                && resumo.matches("(?s).*3ª \\d\\d/\\d\\d/\\d{4} R\\$ 100[.,]50 - Pendente.*"));
        assertTrue(texto(cobranca, R.id.tvTotalAPagarCobranca).matches("Total a pagar: R\\$ 200[.,]50"));
        assertEquals(View.VISIBLE, cobranca.findViewById(R.id.btCobrancaPagar).getVisibility());
        cobranca = abrir(link("V500"), CobrancaActivity.class);
        // With V500 the pay button stays hidden, so its visibility follows the sale's data.
        assertEquals(View.INVISIBLE, cobranca.findViewById(R.id.btCobrancaPagar).getVisibility());

        // A sale ID answers with DetalhesVenda and routes by its pending cancellation. A
        // payment-code item's ID such as T100 answers with Transacao and opens PagamentoActivity.
        assertTrue(texto(abrir(link("V300"), CancelamentoActivity.class), R.id.tvResumoCancelamento).contains("CT-300"));
        assertTrue(texto(abrir(link("T100"), PagamentoActivity.class), R.id.tvResumo).contains("Pedido: 1001"));

        // A sale sent without its transactions still shows what is to pay.
        iniciarGateway(resposta -> resposta.replace("\"Transacoes\":", "\"Outras\":"));
        // ValorPendente is computed by the gateway before the text change, so the 200.50 total
        // still arrives although the key "Transacoes" does not.
        cobranca = abrir(link("V400"), CobrancaActivity.class);
        assertTrue(texto(cobranca, R.id.tvTotalAPagarCobranca).matches("Total a pagar: R\\$ 200[.,]50"));
    }

    @Test
    public void erroDoGatewayOuSemConexaoNaoAbreNada() throws Exception {
        logarLoja01("senha01");
        MainActivity main = consultar("PAG900");
        aguardar(() -> ShadowToast.getTextOfLatestToast() != null);
        // The gateway's error description becomes the toast, and no screen is started.
        assertEquals("Código de pagamento não encontrado. ", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());

        try (ServerSocket livre = new ServerSocket(0)) {
            // The port is closed when the try block ends, so the saved address points at a port
            // with nothing listening, which gives "Connection refused".
            salvar(R.string.endereco_api_key, "https://localhost:" + livre.getLocalPort());
        }
        // The reset lets aguardar wait for the new toast instead of returning on the earlier one.
        ShadowToast.reset();
        main = consultar("PAG100");
        aguardar(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Connection refused", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
