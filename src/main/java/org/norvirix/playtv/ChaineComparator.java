package org.norvirix.playtv;

import java.util.Comparator;

/**
 * Class ChaineComparator - Comparator utilisé pour trier la liste des chaines par leur ID
 */

public class ChaineComparator implements Comparator<Chaine>
{

    @Override
    public int compare(Chaine chaine1, Chaine chaine2) {
        // Sorts ascending by the numeric id taken from the end of the uuid.
        return chaine1.getId().compareTo(chaine2.getId());
    }
}
