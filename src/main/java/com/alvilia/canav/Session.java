/*
 * Holds competition progress in a Serializable object: counters, penalties, waypoint data and
 * stage flags that screens read and change between runs. Load reads the whole object from a file
 * and remembers that path. Save writes the current object back to that path, so Save only has a
 * target after Load has run.
 */
package com.alvilia.canav;

import android.os.Environment;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;

public class Session implements Serializable
{
    /**
     * Only Load sets fileName, after deserialization, so the path read back from the file is
     * replaced by the one passed in. For a Session built with new it is null, and Save fails
     * inside its catch.
     */
    private String fileName;
    String directorioRaiz = Environment.getExternalStorageDirectory().getAbsolutePath();

    Boolean categoria=false;
    String edit_numero = "";
    String edit_clave = "";

    String edit_etapa="";
    Double DistanciaAcumulada=0.0;
    Integer Wpactual=0;
    /**
     * These are nested String arrays, which is why the class filter accepts array names of any
     * depth.
     */
    String[][] DatosWp=new String[1][1];

    Integer wp_inicio_ss_zt=-1;
    Boolean etapa_terminada=false;
    String sum_ss="00:00:00";

    Boolean gpx_tkr_open=false;
    Boolean gpx_tkrseg_open=false;
    Integer track_fail_secs=0;

    Integer cant_wp_mal=0;
    Integer penal_wp_total=0;

    Integer ss_zt_fails=0;
    Integer ss_zt_count=0;
    Integer pena_zt_total=0;

    Integer dz_count=0;
    Integer pena_dz_total=0;
    Integer dz_fails=0;

    Integer cp_fails=0;
    Integer pena_cp_total=0;
    Integer cp_count=0;

    Integer wp_inicio_enlace=-1;
    Integer enl_fails=0;
    Integer pena_enl_total=0;
    Integer enl_count=0;

    /**
     * Writes this object, including every non-transient field, over the file; any error, such as
     * an unwritable path, is only printed.
     */
    public void Save()
    {
        try
        {

            FileOutputStream fileOut = new FileOutputStream(fileName);
            ObjectOutputStream out = new ObjectOutputStream(fileOut);
            out.writeObject(this);
            out.close();
            fileOut.close();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

    public static Session Load(String fname)
    {
        // This default is returned when the file is missing, unreadable or rejected, so callers
        // always get a usable Session with the defaults above.
        Session ses = new Session();
        try
        {
            FileInputStream fileIn = new FileInputStream(fname);
            ObjectInputStream in = new ObjectInputStream(fileIn)
            {
                // Solo se leen las clases que guarda la sesion.
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
                {
                    // The filter accepts only Session, the boxed Boolean, Integer and Double with
                    // their Number superclass, and String arrays of any dimension. Any other class
                    // in the stream raises InvalidClassException before it is loaded, and Load
                    // falls back to defaults.
                    if(!desc.getName().matches("com\\.alvilia\\.canav\\.Session|java\\.lang\\.(Boolean|Integer|Double|Number)|\\[+Ljava\\.lang\\.String;")) throw new InvalidClassException(desc.getName());
                    return super.resolveClass(desc);
                }
            };
            ses =(Session) in.readObject();
            in.close();
            fileIn.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // fileName is set after both success and failure, so a later Save targets the path that
        // was passed in.
        ses.fileName = fname;
        return ses;
    }

}
