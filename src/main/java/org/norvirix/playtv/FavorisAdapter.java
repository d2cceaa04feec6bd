package org.norvirix.playtv;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.norvirix.playtv.utils.SharedFavoris;

/**
 * Class FavorisAdapter - Adapter utilisé dans les préférences, il contient la liste des favoris de l'utilisateur
 */
public class FavorisAdapter extends ArrayAdapter<Chaine> {
    private Context mContext;
    List<Chaine> chaines;
    SharedFavoris sharedFavoris;

    /**
     * Lists every available channel on the preferences screen, each with an on or off favourite
     * icon.
     */
    public FavorisAdapter(Context context, List<Chaine> objects) {
        super(context, 0, objects);
        mContext = context;
        chaines = objects;
        sharedFavoris = new SharedFavoris();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        // Un ViewHolder évite de multiples appels à findViewById() lors du défilement
        FavorisAdapter.ItemViewHolder holder = null;

        // ConvertView est la vue recyclée qu'on va réutiliser et remplir avec les données
        // On vérifie si la vue a déjà été instanciée
        if (view == null) {
            // Elle ne l'est pas, alors on la créé en utilisant le layout "favoris_item"
            LayoutInflater vi = LayoutInflater.from(getContext());
            view = vi.inflate(R.layout.favoris_item, parent, false);
        }

        // On récupère le holder ou on le créé s'il n'existe pas
        holder = (FavorisAdapter.ItemViewHolder) view.getTag();
        if (holder == null) {
            holder = new FavorisAdapter.ItemViewHolder();
            holder.nom = view.findViewById(R.id.nom);
            holder.picture = view.findViewById(R.id.favoris_icon);

            view.setTag(holder);
        }

        // On utilise la méthode getItem sur l'adapter afin de récupérer l'objet dans la liste
        Chaine chaine = getItem(position);

        // On met à jour le TextView avec le nom de la chaine
        holder.nom.setText(chaine.getName());

        // The favourite state comes from the stored favourites, looked up by uuid, and not from
        // the Chaine's favoris field.
        if (sharedFavoris.checkFavoriteItem(mContext, chaine.getUuid())) {

            holder.picture.setImageResource(R.drawable.favorite_on);
            // PreferencesActivity reads this tag back. "grey" means a click adds the favourite and
            // anything else removes it, so these strings must match there.
            holder.picture.setTag("red");
        } else {
            holder.picture.setImageResource(R.drawable.favorite_off);
            holder.picture.setTag("grey");
        }

        return view;
    }


    private class ItemViewHolder {
        public TextView nom;
        public ImageView logo;
        public ImageView picture;
    }
}
