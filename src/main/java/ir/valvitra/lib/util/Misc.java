package ir.valvitra.lib.util;

import ir.valvitra.lib.models.entities.Mark;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class Misc {

    /**
     * Sorts the list in place by each mark's order, lowest first.
     */
    public static void sortMarksArrayListByOrder(ArrayList<Mark> marks) {
        Collections.sort(marks, new Comparator<Mark>() {
            @Override
            public int compare(Mark a, Mark b) {
                return Integer.compare(a.getOrder(), b.getOrder());
            }
        });
    }
}
