package unnamed;

import java.util.Vector;

public final class ChoiceList extends ScreenEffects
{
    Vector labels;
    Vector ids;
    Vector extras;
    int[] values;

    /**
     * The array and vectors are kept by reference, not copied.
     */
    ChoiceList( int[] values, Vector labels, Vector ids, Vector extras)
    {
        this.values = values;
        this.labels = labels;
        this.ids = ids;
        this.extras = extras;
        type = 2;
    }
}
