/*
 * Lets the user view and change the API address and the GSurf user name and password stored in the
 * "pref" SharedPreferences file. onCreate loads the saved values and checks the radio button that
 * matches the address: test, production or other. The address field is enabled only for "other".
 * The radio listener swaps the address when the choice changes, and salvar writes all three fields
 * back. LoginActivity uses the same file and keys, so the address saved here is the one it calls.
 */
package br.com.mivolor.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class ConfiguracoesActivity extends AppCompatActivity {
    EditText etEndereco;
    EditText etUsuarioGSurf;
    EditText etSenhaGSurf;
    RadioGroup radioGroup;
    RadioButton rbTst;
    RadioButton rbProducao;
    RadioButton rbOutros;
    Button btSalvar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_configuracoes);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.drawable.logo_branco);
        etUsuarioGSurf = findViewById(R.id.etUsuarioGSurf);
        etSenhaGSurf = findViewById(R.id.etSenhaGSurf);
        etEndereco = findViewById(R.id.etEndereco);
        radioGroup = findViewById(R.id.radioGroup);
        rbTst = findViewById(R.id.rbTst);
        rbProducao = findViewById(R.id.rbProducao);
        rbOutros = findViewById(R.id.rbOutro);
        btSalvar = findViewById(R.id.btSalvarConfiguracoes);
        etUsuarioGSurf.setText(getUsuarioGSurf());
        etSenhaGSurf.setText(getSenhaGSurf());
        etEndereco.setText(getEnderecoApi());
        // Locked by default; only an address that matches neither preset is left editable.
        etEndereco.setEnabled(false);

        // Compares the stored address with the two preset strings to decide which button starts
        // checked.
        if (etEndereco.getText().toString().equals(getString(R.string.endereco_api_tst)))
            rbTst.toggle();
        else if(etEndereco.getText().toString().equals(getString(R.string.endereco_api_prod))) {
            rbProducao.toggle();
        } else {
            rbOutros.toggle();
            etEndereco.setEnabled(true);
        }

        // Registered after the initial toggle, so the startup selection does not overwrite the
        // field.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton radioButton = radioGroup.findViewById(checkedId);
                // The case is chosen by the button's position in the group, not by its ID.
                // Position 0 sets the production address and position 1 the test address. Any
                // other position reloads the saved address, so the order of buttons in the layout
                // decides which address each one sets.
                int idx = radioGroup.indexOfChild(radioButton);


                switch (idx) {
                    case 0:
                        etEndereco.setEnabled(false);
                        etEndereco.setText(getString(R.string.endereco_api_prod));
                        break;
                    case 1:
                        etEndereco.setEnabled(false);
                        etEndereco.setText(getString(R.string.endereco_api_tst));
                        break;
                    default:
                        etEndereco.setEnabled(true);
                        etEndereco.setText(getEnderecoApi());
                }
            }
        });

        btSalvar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                salvar();
            }
        });
    }

    /**
     * Each getter falls back to a string-resource default when its key has never been saved.
     */
    private String getUsuarioGSurf() {
        SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("pref", Context.MODE_PRIVATE);
        String defaultValue = getResources().getString(R.string.usuario_gsurf_default_value);
        String key = getString(R.string.usuario_gsurf_key);
        return sharedPref.getString(key, defaultValue);
    }
    private String getSenhaGSurf() {
        SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("pref", Context.MODE_PRIVATE);
        String defaultValue = getResources().getString(R.string.senha_gsurf_default_value);
        String key = getString(R.string.senha_gsurf_key);
        return sharedPref.getString(key, defaultValue);
    }
    private String getEnderecoApi() {
        SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("pref", Context.MODE_PRIVATE);
        String defaultValue = getResources().getString(R.string.endereco_api_default_value);
        String key = getString(R.string.endereco_api_key);
        return sharedPref.getString(key, defaultValue);
    }

    /**
     * Saves the address exactly as shown in the field, whichever button is checked. commit writes
     * synchronously before the toast appears.
     */
    private void salvar() {
        SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putString(getString(R.string.endereco_api_key), etEndereco.getText().toString());
        editor.putString(getString(R.string.usuario_gsurf_key), etUsuarioGSurf.getText().toString());
        editor.putString(getString(R.string.senha_gsurf_key), etSenhaGSurf.getText().toString());
        editor.commit();

        mensagem("Configurações salvas com sucesso.");
    }

    private void mensagem(String msg) {
        Toast toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
