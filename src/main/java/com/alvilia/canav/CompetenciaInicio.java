/*
 * Start screen for a competition stage, with two shortcuts to test points. On creation it restores
 * earlier entries from MainActivity.session and runs CheckCipherFile, which encrypts a plain-text
 * data file in place. It then decrypts each line to find the "Etapas" row, which names up to two
 * test points. The static ciphers are set up by CheckCipherFile and used by encryptIt and
 * decryptIt, so those work only after it has run. onClick validates the entries, saves them to the
 * session and opens CompetenciaGps with "prueba" set to "false"; the test buttons open it with
 * "prueba" set to "true" and a point's coordinates.
 */
package com.alvilia.canav;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class CompetenciaInicio extends AppCompatActivity implements View.OnClickListener {

    EditText edit_numero,edit_clave,edit_etapa;
    Button boton_competencia_inicio,btn_prueba1,btn_prueba2;
    CheckBox check_categoria_nav,check_categoria_rr;
    Switch switch_etapa,switch_categoria;

    String data_archivo,Nombre_punto1,Nombre_punto2;
    /**
     * Coordinates stay 0 until an Etapas row with enough fields is read.
     */
    double latitud1 = 0, latitud2=0, longitud1=0 , longitud2=0;

    /**
     * Key objects are static, so they are shared by every instance and rebuilt each time
     * CheckCipherFile runs.
     */
    private static DESKeySpec keySpec;
    private static SecretKeyFactory keyFactory;
    private static SecretKey key;
    /**
     * Key text whose UTF-8 bytes feed DESKeySpec, which uses the first 8 bytes and throws
     * InvalidKeyException if there are fewer.
     */
    static String xvalue = "DES_KEY_PLACEHOLDER";
    /**
     * cipher and decipher stay null until CheckCipherFile runs. Before that, encryptIt and
     * decryptIt hit an exception inside their try and return their input unchanged.
     */
    private static Cipher cipher;
    private static Cipher decipher;
    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_competencia_inicio);

        data_archivo=getIntent().getStringExtra("archivo");

        boton_competencia_inicio=(Button)findViewById(R.id.boton_competencia_inicio);
        btn_prueba1=(Button)findViewById(R.id.boton_prueba1);
        btn_prueba2=(Button)findViewById(R.id.boton_prueba2);
        boton_competencia_inicio.setOnClickListener(this);
        btn_prueba1.setOnClickListener(this);
        btn_prueba2.setOnClickListener(this);

        edit_numero=(EditText)findViewById(R.id.edit_numero);
        edit_clave=(EditText)findViewById(R.id.edit_clave);
        edit_etapa=(EditText)findViewById(R.id.edit_numero_etapa);

        check_categoria_nav=(CheckBox)findViewById(R.id.check_categoria_nav);
        check_categoria_rr=(CheckBox)findViewById(R.id.check_categoria_rr);

        // Restores the last accepted entries; session.categoria true means the RR box and false
        // means the NAV box.
        edit_numero.setText(MainActivity.session.edit_numero);
        edit_clave.setText(MainActivity.session.edit_clave);
        edit_etapa.setText(MainActivity.session.edit_etapa);
        check_categoria_nav.setChecked(!MainActivity.session.categoria);
        check_categoria_rr.setChecked(MainActivity.session.categoria);


        try
        {
            /* Chqueo de encrypt */
            CheckCipherFile(data_archivo);

            File file  = new File(data_archivo);
            String line = "";
            BufferedReader br = new BufferedReader(new FileReader(file));

            while ((line = br.readLine()) != null)
            {
                // decryptIt returns the line unchanged when decryption fails, so a line that was
                // never encrypted is still split and checked here.
                String[] datos = decryptIt(line).split("\t");

                if(datos[0].equals("Etapas"))
                {
                    // Etapas row layout as read here: [1] stage count, [2] to [4] name, latitude
                    // and longitude of point 1, [5] to [7] the same for point 2. More than 4
                    // fields means point 1 is present; more than 7 means point 2 is.
                    if(datos.length > 4)
                    {
                        Nombre_punto1 = datos[2];
                        // Double.valueOf accepts only '.' as the decimal mark. A value such as
                        // "-34,5" throws NumberFormatException, which the catch below logs, and no
                        // later lines are read.
                        latitud1 = Double.valueOf(datos[3]);
                        longitud1 = Double.valueOf(datos[4]);
                        btn_prueba1.setText(Nombre_punto1);
                        Log.e("XXX",
                                String.valueOf(latitud1)+" "+datos[3].replace(",","."));

                    }
                    else
                    {
                        // An empty label marks a missing point; the click handler checks
                        // Nombre_punto1, not the label, so the button then does nothing.
                        btn_prueba1.setText("");
                    }

                    if(datos.length > 7)
                    {
                        Nombre_punto2 = datos[5];
                        latitud2 = Double.valueOf(datos[6]);
                        longitud2 = Double.valueOf(datos[7]);
                        btn_prueba2.setText(Nombre_punto2);
                    }
                    else
                    {
                        btn_prueba2.setText("");
                    }
                }
            }

            br.close();

        }
        catch (IOException ex) {
            Log.e("ReedFile()", ex.toString() + " | " + ex.getMessage());
        }
        catch (Exception e) {
            Log.e("ReedFile()", e.toString() + " | " + e.getMessage());
        }

    }

    /**
     * Builds the DES key and both ciphers, then reads the first line of the file. If that line
     * contains "Etapas", the file is treated as plain text: every line, starting with that first
     * one, is encrypted into filename + ".cph", the original is deleted and the .cph file is
     * renamed over it. A first line without that word is taken as already encrypted, and the file
     * is left as it is.
     */
    private void CheckCipherFile(String filename)
    {
        try
        {
            keySpec = new DESKeySpec(xvalue.getBytes("UTF8"));
            keyFactory = SecretKeyFactory.getInstance("DES");
            key = keyFactory.generateSecret(keySpec);

            //Initialise
            decipher = Cipher.getInstance("DES");
            // Both ciphers use the same transformation string and key, so text encrypted by cipher
            // can be reversed by decipher.
            cipher = Cipher.getInstance("DES");
            decipher.init(Cipher.DECRYPT_MODE, key);
            cipher.init(Cipher.ENCRYPT_MODE, key);

            File in_file  = new File(filename);
            String line;
            BufferedReader br = new BufferedReader(new FileReader(in_file));

            //Verifica si esta encryptado
            line = br.readLine();

            // An empty file is neither converted nor changed; only the reader is closed.
            if(line != null)
            {
                if(line.contains("Etapas"))
                {
                    File out_file = new File(filename + ".cph");

                    //Inicializa el archivo del Encrypt
                    OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(out_file));
                    osw.flush();
                    osw.close();

                    //Abre el archivo para escritura por el buffer
                    FileWriter fWriter = new FileWriter(out_file, true);

                    // A do-while is used because the first line has already been read for the
                    // check and must be encrypted before the next line is read.
                    do
                    {
                        line = encryptIt(line);
                        fWriter.write(line + "\r\n");
                        line = br.readLine();

                    }while(line != null);

                    fWriter.flush();
                    fWriter.close();
                    br.close();

                    //Elimina el archivo base y renombra el .cph encryptado
                    in_file.delete();
                    out_file.renameTo(in_file);

                    Toast.makeText(this, "Archivo encryptado", Toast.LENGTH_SHORT).show();
                }
                else
                {
                    br.close();
                }
            }
            else
            {
                br.close();
            }

        }
        catch (Exception e)
        {
            Toast.makeText(this, "CheckCipherFile()" + e.toString() + " | " + e.getMessage(), Toast.LENGTH_SHORT).show();
            Log.e("CheckCipherFile()", e.toString() + " | " + e.getMessage());
        }
    }

    /**
     * Encrypts the UTF-8 bytes and Base64-encodes them with NO_WRAP, so each entry stays on one
     * line of the line-based file. On any error it returns the input unchanged.
     */
    public static String encryptIt(String value) {
        try {
            byte[] clearText = value.getBytes("UTF8");

            value = Base64.encodeToString(cipher.doFinal(clearText), Base64.NO_WRAP);

        }catch (Exception e) {Log.e("encryptIt()", e.toString()+" | "+e.getMessage());}

        return value;

    }
    /**
     * Reverses encryptIt: Base64-decodes, decrypts, then builds a String with the platform default
     * charset. On any error it returns the input unchanged, which lets plain lines pass through.
     */
    public static String decryptIt(String value) {
        try {
            byte[] encrypedPwdBytes = Base64.decode(value, Base64.NO_WRAP);
            byte[] decrypedValueBytes = decipher.doFinal(encrypedPwdBytes);
            value = new String(decrypedValueBytes);

        } catch (Exception e) {Log.e("decryptIt()", e.toString()+" | "+e.getMessage());}

        return value;

    }

    @Override
    public void onClick(View v)
    {
        // etapas keeps its initial empty literal unless an Etapas row is found.
        String numero,clave,etapa,line,etapas = "";
        Intent intent;
        Boolean categoria,valido = false;

        switch (v.getId())
        {
            case R.id.boton_competencia_inicio:
                try
                {
                    File file  = new File(data_archivo);
                    BufferedReader br = new BufferedReader(new FileReader(file));

                    // The whole file is scanned, so if several Etapas rows exist, the last one
                    // sets the stage count.
                    while ((line = br.readLine()) != null)
                    {
                        String[] datos = decryptIt(line).split("\t");

                        if(datos[0].equals("Etapas"))
                        {
                            etapas = datos[1]; //Cantidad de etapas
                        }
                    }

                    br.close();

                    // Exactly one category must be ticked; each failed check shows a toast and
                    // breaks out of the switch.
                    if ((!check_categoria_nav.isChecked()) && (!check_categoria_rr.isChecked())){

                        Toast.makeText(this, "Debe seleccionar una categoria", Toast.LENGTH_LONG).show();
                        break;
                    }

                    if(((check_categoria_nav.isChecked()))&&((check_categoria_rr.isChecked()))){

                        Toast.makeText(this, "Debe seleccionar solamente una categoria", Toast.LENGTH_LONG).show();
                        break;
                    }

                    else{

                        etapa=edit_etapa.getText().toString();

                        if(etapa.equals("")){
                            Toast.makeText(this, "Debe ingresar la etapa", Toast.LENGTH_LONG).show();
                            break;
                        }

                        else{

                            // True only when no Etapas row replaced the initial literal, so the
                            // stage count could not be read.
                            if(etapas == "")
                            {
                                Toast.makeText(this, "No se pudo leer el número de etapas.", Toast.LENGTH_LONG).show();
                                break;
                            }

                            // With a file limit of "3", stage "4" is rejected and stage "3"
                            // passes. A non-numeric value throws NumberFormatException, which is
                            // only logged, with no toast shown.
                            if(Integer.valueOf(etapas) < Integer.valueOf(etapa))
                            {
                                Toast.makeText(this, "El número de etapas máximo es: " + etapas, Toast.LENGTH_LONG).show();
                                break;
                            }

                            numero=edit_numero.getText().toString();
                            if(numero.equals("")){
                                Toast.makeText(this, "Debe ingresar el N° de piloto", Toast.LENGTH_LONG).show();
                                break;
                            }

                            clave=edit_clave.getText().toString();
                            if(clave.equals("")){
                                Toast.makeText(this, "Debe ingresar la clave", Toast.LENGTH_LONG).show();
                                break;
                            }

                            else{
                                // A ticked RR box selects the Clave_rr row; otherwise the
                                // Clave_nav row is used.
                                categoria=check_categoria_rr.isChecked();

                                MainActivity.session.categoria=categoria;
                                MainActivity.session.edit_numero=edit_numero.getText().toString();
                                MainActivity.session.edit_clave=edit_clave.getText().toString();
                                MainActivity.session.edit_etapa=edit_etapa.getText().toString();

                                // In the category's key row, the field at the stage number's index
                                // holds that stage's key; for stage 2 the entry is compared with
                                // datos[2]. An index past the row's end throws and is logged. If
                                // several key rows exist, any match sets valido, and each
                                // mismatching row shows its own toast.
                                if (categoria){
                                    BufferedReader br1 = new BufferedReader(new FileReader(file));

                                    while ((line = br1.readLine()) != null)
                                    {
                                        String[] datos = decryptIt(line).split("\t");
                                        if(datos[0].equals("Clave_rr")){

                                            if(!clave.equals(datos[Integer.valueOf(etapa)])){
                                                Toast.makeText(this,"La contraseña es incorrecta!",Toast.LENGTH_LONG).show();
                                            }
                                            else
                                                valido=true;
                                        }
                                    }
                                    br1.close();
                                }
                                else{
                                    BufferedReader br1 = new BufferedReader(new FileReader(file));

                                    while ((line = br1.readLine()) != null)
                                    {
                                        String[] datos = decryptIt(line).split("\t");
                                        if(datos[0].equals("Clave_nav")){

                                            if(!clave.equals(datos[Integer.valueOf(etapa)])){
                                                Toast.makeText(this,"La contraseña es incorrecta!",Toast.LENGTH_LONG).show();
                                            }
                                            else
                                                valido=true;
                                        }
                                    }
                                    br1.close();
                                }

                                // valido becomes true only when a stage key matched.
                                if(!valido.equals(false)){

                                    // Passes the validated entries on to CompetenciaGps; finish()
                                    // removes this screen from the back stack.
                                    intent = new Intent(this, CompetenciaGps.class);
                                    intent.putExtra("prueba", "false");
                                    intent.putExtra("archivo",data_archivo);
                                    intent.putExtra("categoria",categoria.toString());
                                    intent.putExtra("etapa",etapa);
                                    intent.putExtra("numero",numero);
                                    intent.putExtra("clave",clave);
                                    startActivity(intent);
                                    finish();
                                }
                                break;
                            }
                        }
                    }
                }
                catch (IOException ex) {
                    Log.e("CompetenciaInicio", ex.toString()+" | "+ex.getMessage());
                }
                catch (Exception e) {
                    Log.e("CompetenciaInicio", e.toString()+" | "+e.getMessage());
                }
                break;

            case R.id.boton_prueba1:
                try
                {
                    // Opens the test screen only when onCreate parsed a first point from the
                    // Etapas row.
                    if(Nombre_punto1 != null && !Nombre_punto1.equals(""))
                    {
                        intent = new Intent(this, CompetenciaGps.class);
                        intent.putExtra("prueba", "true");
                        intent.putExtra("nombre", Nombre_punto1);
                        intent.putExtra("latitud", String.valueOf(latitud1));
                        intent.putExtra("longitud", String.valueOf(longitud1));
                        startActivity(intent);
                        finish();
                        // This break leaves the switch directly, so the break after the catch is
                        // reached only when no point exists or an exception occurred.
                        break;
                    }
                }
                catch (Exception e) {
                    Log.e("CompetenciaInicio", e.toString() + " | " + e.getMessage());
                }
                break;

            case R.id.boton_prueba2:
                try
                {
                    if(Nombre_punto2 != null && !Nombre_punto2.equals(""))
                    {
                        intent = new Intent(this, CompetenciaGps.class);

                        intent.putExtra("prueba", "true");
                        intent.putExtra("nombre", Nombre_punto2);
                        intent.putExtra("latitud", String.valueOf(latitud2));
                        intent.putExtra("longitud", String.valueOf(longitud2));

                        startActivity(intent);
                        finish();
                    }
                    // After an exception the catch falls through to the end of the switch, because
                    // this is the last case.
                    break;
                }
                catch (Exception e)
                {
                    Log.e("CompetenciaInicio", e.toString() + " | " + e.getMessage());
                }
        }
    }
}
