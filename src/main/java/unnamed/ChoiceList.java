/*
 * Bundles team ids with three action lists, for a win, a loss and an escape, as a ScreenEffects
 * entry whose type is set to 2.
 */
package unnamed;

import java.util.Vector;

public final class ChoiceList extends ScreenEffects
{
    Vector winActions;
    Vector loseActions;
    Vector escapeActions;
    int[] teamIds;

    ChoiceList( int[] teamIds, Vector winActions, Vector loseActions, Vector escapeActions)
    {
        this.teamIds = teamIds;
        this.winActions = winActions;
        this.loseActions = loseActions;
        this.escapeActions = escapeActions;
        type = 2;
    }
}
