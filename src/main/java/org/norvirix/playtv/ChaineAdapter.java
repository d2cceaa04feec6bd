package org.norvirix.playtv;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * Builds one row per channel with name, category and times, current programme, logo and programme
 * picture. The ListView recycles these rows.
 */
public class ChaineAdapter extends ArrayAdapter<Chaine> {

    private Context mContext;

    public ChaineAdapter(Context context, List<Chaine> objects) {
        super(context, 0, objects);
        mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        // Un ViewHolder évite de multiples appels à findViewById() lors du défilement
        ItemViewHolder holder = null;

        // ConvertView est la vue recyclée qu'on va réutiliser et remplir avec les données
        // On vérifie si la vue a déjà été instanciée
        if (view == null) {
            // Elle ne l'est pas, alors on la créé en utilisant le layout "row_item"
            LayoutInflater vi = LayoutInflater.from(getContext());
            view = vi.inflate(R.layout.row_item, parent, false);
        }

        // On récupère le holder ou on le créé s'il n'existe pas
        holder = (ItemViewHolder) view.getTag();
        // A recycled row already carries its holder in its tag, so the findViewById lookups happen
        // once per inflated row.
        if (holder == null) {
            holder = new ItemViewHolder();
            holder.nom = view.findViewById(R.id.nom);
            holder.logo = view.findViewById(R.id.logo);
            holder.infos = view.findViewById(R.id.infos);
            holder.programme = view.findViewById(R.id.programme);
            holder.picture = view.findViewById(R.id.picture);

            view.setTag(holder);
        }

        // On utilise la méthode getItem sur l'adapter afin de récupérer l'objet dans la liste
        Chaine chaine = getItem(position);

        // On met à jour les vues avec les infos de la chaine
        holder.nom.setText(chaine.getName());
        // Every field is set on each call, even when null, so a recycled row never keeps the
        // previous channel's text or images.
        holder.infos.setText(chaine.getInfos());
        holder.programme.setText(chaine.getProgramme());

        // If setting an image fails, the error is logged and the row is still returned with its
        // text filled in.
        try {
            holder.logo.setImageBitmap(chaine.getLogoBitmap());

            holder.picture.setImageBitmap(chaine.getPicture());
        } catch (Exception e) {
            Log.e("AdapterError", "ERREUR : " + e.getMessage());
        }

        return view;
    }

    private class ItemViewHolder {
        public TextView nom;
        public ImageView logo;
        public TextView infos;
        public TextView programme;
        public ImageView picture;
    }
}
