/*
 * Builds a start screen that is a single button: a click calls AppUpdate.check with true, and
 * AppUpdate.schedule is given the activity only after the button is set as the content view.
 */
package app.ixbevia.editor;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

/**
 * Pantalla de inicio: comprueba actualizaciones en silencio al abrir y ofrece
 * el botón para buscarlas a mano.
 */
public final class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Button check = new Button(this);
        check.setText("Buscar actualización");
        check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tests expect this press to report even an up-to-date result, which the check
                // at start keeps quiet.
                AppUpdate.check(MainActivity.this, true);
            }
        });
        setContentView(check);
        AppUpdate.schedule(this);
    }
}
