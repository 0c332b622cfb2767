/*
 * Covers MainActivity's start-up routing, the settings screen and the input checks that stop
 * before any request. Each test first puts "pref" into the state it needs, through TelaTeste's
 * salvar or logarLoja01, and only then builds the activity, because the screens read the
 * preferences when they are set up.
 */
package br.com.mivolor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Start, settings and the checks that need no network. */
public class InicioTest extends TelaTeste {

    @Test
    public void semChaveOInicioAbreOLogin() {
        // No login key has been saved in this test, so MainActivity starts LoginActivity as soon
        // as it is created.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(main.getSupportActionBar());
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        logarLoja01("senha01");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Once a key is stored, a new MainActivity starts nothing by itself.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void mivolorAbreAsConfiguracoesQueMostramESalvam() {
        logarLoja01("senha01");
        // This address is neither the production nor the TST resource, so the settings screen
        // selects "other" and leaves the field editable.
        salvar(R.string.endereco_api_key, "https://outro.example:9443");
        // The code "MiVoLor" makes MainActivity open ConfiguracoesActivity.
        ConfiguracoesActivity config = abrir(consultar("MiVoLor"), ConfiguracoesActivity.class);
        EditText endereco = config.findViewById(R.id.etEndereco);
        assertEquals("https://outro.example:9443", endereco.getText().toString());
        assertEquals("operador01", texto(config, R.id.etUsuarioGSurf));
        assertEquals("senha01", texto(config, R.id.etSenhaGSurf));
        assertTrue(((RadioButton) config.findViewById(R.id.rbOutro)).isChecked());
        assertTrue(endereco.isEnabled());

        // Choosing production or TST fills the field from that string resource and locks it.
        // Choosing "other" unlocks it again.
        config.findViewById(R.id.rbProducao).performClick();
        assertEquals(config.getString(R.string.endereco_api_prod), endereco.getText().toString());
        assertFalse(endereco.isEnabled());
        config.findViewById(R.id.rbTst).performClick();
        assertEquals(config.getString(R.string.endereco_api_tst), endereco.getText().toString());
        assertFalse(endereco.isEnabled());
        config.findViewById(R.id.rbOutro).performClick();
        assertTrue(endereco.isEnabled());

        endereco.setText("https://localhost:9999");
        ((EditText) config.findViewById(R.id.etUsuarioGSurf)).setText("operador09");
        ((EditText) config.findViewById(R.id.etSenhaGSurf)).setText("senha09");
        // Saving writes the address, user and password to "pref" and shows the toast checked
        // below.
        config.findViewById(R.id.btSalvarConfiguracoes).performClick();
        assertEquals("https://localhost:9999", lerPref(R.string.endereco_api_key));
        assertEquals("operador09", lerPref(R.string.usuario_gsurf_key));
        assertEquals("senha09", lerPref(R.string.senha_gsurf_key));
        assertEquals("Configurações salvas com sucesso.", ShadowToast.getTextOfLatestToast());

        // The radio choice is worked out from the saved address when the screen is built: an
        // address equal to endereco_api_tst selects TST with the field locked.
        salvar(R.string.endereco_api_key, config.getString(R.string.endereco_api_tst));
        config = Robolectric.buildActivity(ConfiguracoesActivity.class).setup().get();
        assertTrue(((RadioButton) config.findViewById(R.id.rbTst)).isChecked());
        assertFalse(config.findViewById(R.id.etEndereco).isEnabled());
    }

    @Test
    public void codigoVazioOuSemLoginNaoConsulta() {
        // No login exists here, yet the toast is about the empty code, so the empty check comes
        // first.
        consultar("");
        assertEquals("Informe o código", ShadowToast.getTextOfLatestToast());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The reset makes sure the toast checked next comes from the login screen.
        ShadowToast.reset();
        login.findViewById(R.id.btLogin).performClick();
        assertEquals("Informe o código", ShadowToast.getTextOfLatestToast());

        MainActivity main = consultar("PAG100");
        // This takes the LoginActivity intent that MainActivity sent on creation for lack of a
        // key, so the later check sees only the one sent by the dialog's button.
        shadowOf(main).getNextStartedActivity();
        AlertDialog dialogo = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Atenção", shadowOf(dialogo).getTitle().toString());
        assertTrue(((TextView) dialogo.findViewById(android.R.id.message)).getText().toString().contains("faça o login"));
        dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog's positive button starts LoginActivity.
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
