/*
 * STAND-IN for the card terminal's app (actions com.cynevo.sc3.androidclient.*), a device with its
 * own app that is not rebuilt here. Given the Intent that RealizarPagamentoActivity starts for
 * result, it gives the result code and data that the terminal's app would hand back; whoever plays
 * the Android host (a test under Robolectric) hands them to the activity.
 */
package stubs;

import android.app.Activity;
import android.app.Instrumentation.ActivityResult;
import android.content.Intent;

import java.util.Date;
import java.util.Random;

public class TerminalStub {
    private static final String ACAO = "com.cynevo.sc3.androidclient.";

    private final String usuario;
    private final String senha;
    private boolean logado;
    private int nsu = 100000 + new Random().nextInt(800000);

    public TerminalStub(String usuario, String senha, boolean logado) {
        this.usuario = usuario;
        this.senha = senha;
        this.logado = logado;
    }

    public ActivityResult responder(Intent pedido) {
        switch (pedido.getAction()) {
            case ACAO + "VERIFY_USER":
                return new ActivityResult(logado ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
            case ACAO + "LOGIN":
                logado = usuario.equals(pedido.getStringExtra("login_username"))
                        && senha.equals(pedido.getStringExtra("login_password"));
                return new ActivityResult(logado ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
            case ACAO + "TRANSACTIONS":
                return transacao(pedido);
            default:
                return new ActivityResult(Activity.RESULT_CANCELED, null);
        }
    }

    /** A sale (type 1) gets a new NSU and today's date; a cancellation (2) keeps the ones it names. */
    private ActivityResult transacao(Intent pedido) {
        double valor = pedido.getDoubleExtra("obj_transaction_sale_value", 0);
        if (!logado || valor <= 0) {
            return new ActivityResult(Activity.RESULT_CANCELED, null);
        }
        int tipo = pedido.getIntExtra("obj_transaction_type", 0);
        int cartao = pedido.getIntExtra("obj_transaction_card_type", 0);
        int pagamento = pedido.getIntExtra("obj_transaction_payment_type", 0);
        int parcelas = pedido.getIntExtra("obj_transaction_installments", 0);
        String doc = tipo == 1 ? String.format("%06d", ++nsu) : pedido.getStringExtra("obj_transaction_doc_number");
        Date data = tipo == 1 ? new Date() : (Date) pedido.getSerializableExtra("obj_transaction_date");
        String bandeira = cartao == 1 ? "DEBITO" : "CREDITO";
        String modalidade = pagamento == 2 ? "PARCELADO LOJA " + parcelas + "X" : pagamento == 3 ? "PARCELADO ADM" : "A VISTA";
        String comprovante = (tipo == 1 ? "VENDA " : "CANCELAMENTO ") + bandeira + " " + modalidade
                + String.format("\nVALOR R$ %.2f\nNSU %s", valor, doc);
        String final4 = doc.substring(doc.length() - 4);
        Intent dados = new Intent()
                .putExtra("obj_transaction_type", tipo)
                .putExtra("obj_transaction_card_type", cartao)
                .putExtra("obj_transaction_payment_type", pagamento)
                .putExtra("obj_transaction_installments", parcelas)
                .putExtra("obj_transaction_sale_value", valor)
                .putExtra("obj_transaction_doc_number", doc)
                .putExtra("obj_transaction_doc_number_sitef", "S" + doc)
                .putExtra("obj_transaction_customer_voucher", "VIA CLIENTE\n" + comprovante)
                .putExtra("obj_transaction_merchant_voucher", "VIA ESTABELECIMENTO\n" + comprovante)
                .putExtra("obj_transaction_entity", bandeira)
                .putExtra("obj_transaction_modality", modalidade)
                .putExtra("obj_transaction_date", data)
                .putExtra("obj_transaction_card_number", "************" + final4)
                .putExtra("obj_transaction_card_pan", "000000******" + final4)
                .putExtra("obj_transaction_card_owner", "PORTADOR " + final4)
                .putExtra("obj_transaction_card_due", String.format("%1$tm/%1$ty", data))
                .putExtra("obj_transaction_confirmation_data", tipo + ";" + doc)
                .putExtra("obj_transaction_acquirer", "ADQUIRENTE " + bandeira);
        return new ActivityResult(Activity.RESULT_OK, dados);
    }
}
