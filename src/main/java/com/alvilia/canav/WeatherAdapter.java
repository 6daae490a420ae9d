/*
 * Fills each list row with one Weather item. It inflates the fila_weather layout only when no
 * recycled row is passed in, then sets the icono image to the item's icon resource and the titulo
 * text to the item's title.
 */
package com.alvilia.canav;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

// Muestra cada Weather de la lista en una fila con su icono y su titulo.
public class WeatherAdapter extends ArrayAdapter<Weather> {

    public WeatherAdapter(Context context, List<Weather> data) {
        super(context, R.layout.fila_weather, data);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View fila = convertView;
        if (fila == null) {
            fila = LayoutInflater.from(getContext()).inflate(R.layout.fila_weather, parent, false);
        }
        Weather weather = getItem(position);
        ((ImageView) fila.findViewById(R.id.icono)).setImageResource(weather.icon);
        ((TextView) fila.findViewById(R.id.titulo)).setText(weather.title);
        return fila;
    }
}
