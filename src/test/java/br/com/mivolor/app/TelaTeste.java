package br.com.mivolor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation.ActivityResult;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.UnaryOperator;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import stubs.GatewayStub;
import stubs.TerminalStub;

/** Each test gets the gateway stand-in afresh, on a free port that "pref" points at. */
@RunWith(RobolectricTestRunner.class)
public abstract class TelaTeste {
    GatewayStub gateway;

    @Before
    public void iniciarGateway() throws Exception {
        iniciarGateway(resposta -> resposta);
    }

    /** The stand-in anew, each answer's text changed by troca, as a gateway that writes it otherwise. */
    void iniciarGateway(UnaryOperator<String> troca) throws Exception {
        if (gateway != null) {
            gateway.parar();
        }
        gateway = new GatewayStub(0, "stubs/gateway.json", System.getProperty("test.tls.dir") + "/server.p12") {
            @Override
            public synchronized String responder(String operacao, String pedidoJson) {
                return troca.apply(super.responder(operacao, pedidoJson));
            }
        };
        salvar(R.string.endereco_api_key, gateway.getEndereco());
    }

    @After
    public void pararGateway() {
        gateway.parar();
    }

    static SharedPreferences pref() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("pref", Context.MODE_PRIVATE);
    }

    static String lerPref(int chave) {
        return pref().getString(RuntimeEnvironment.getApplication().getString(chave), null);
    }

    static void salvar(int chave, String valor) {
        pref().edit().putString(RuntimeEnvironment.getApplication().getString(chave), valor).commit();
    }

    /** The shop LOJA01 of stubs/gateway.json logged in, as LoginActivity leaves it. */
    static void logarLoja01(String senhaTerminal) {
        salvar(R.string.chave_login_key, "chave-loja01");
        salvar(R.string.usuario_gsurf_key, "operador01");
        salvar(R.string.senha_gsurf_key, senhaTerminal);
    }

    /** Runs the main looper until the condition holds, while the app's AsyncTask works. */
    static void aguardar(BooleanSupplier condicao) {
        long limite = System.currentTimeMillis() + 15000;
        while (!condicao.getAsBoolean()) {
            if (System.currentTimeMillis() > limite) {
                fail("condição não atingida");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    static String texto(Activity tela, int id) {
        return ((TextView) tela.findViewById(id)).getText().toString();
    }

    /** Types a code in MainActivity and clicks the button, with "pref" as it stands. */
    static MainActivity consultar(String codigo) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) main.findViewById(R.id.etCodigo)).setText(codigo);
        main.findViewById(R.id.btTestarPagamento).performClick();
        return main;
    }

    /** MainActivity as another app starts it, with a link's "transacao_id". */
    static MainActivity link(String transacaoId) {
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("transacao_id", transacaoId);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Opens the next screen that the given one started, from the Intent it sent, as Android would. */
    static <T extends Activity> T abrir(Activity tela, Class<T> classe) {
        aguardar(() -> shadowOf(tela).peekNextStartedActivity() != null);
        Intent intent = shadowOf(tela).getNextStartedActivity();
        assertEquals(classe.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(classe, intent).setup().get();
    }

    /** Hands a closed screen's result to the one that started it, as Android would. */
    static void devolver(Activity filho, Activity pai) {
        shadowOf(pai).receiveResult(filho.getIntent(), shadowOf(filho).getResultCode(), shadowOf(filho).getResultIntent());
    }

    /**
     * The host's part between RealizarPagamentoActivity and the terminal's app: each intent started
     * for result goes to the terminal stand-in and its answer back. Gives each request with its
     * answer's data.
     */
    static List<Intent[]> terminal(RealizarPagamentoActivity tela, TerminalStub terminal) {
        List<Intent[]> trocas = new ArrayList<>();
        IntentForResult pedido;
        while ((pedido = shadowOf(tela).getNextStartedActivityForResult()) != null) {
            if (pedido.intent.getComponent() != null) {
                continue; // a screen of the app's, opened with abrir
            }
            ActivityResult resposta = terminal.responder(pedido.intent);
            trocas.add(new Intent[] {pedido.intent, resposta.getResultData()});
            shadowOf(tela).receiveResult(pedido.intent, resposta.getResultCode(), resposta.getResultData());
        }
        return trocas;
    }
}
