/*
 * Gives a player component access to its DataSourceState, which pairs the player with its tracker.
 */
package player;

import sources.DataSourceState;

/** A player component and the state of its data source. */
public final class PlayerComponent {
    public final DataSourceState state;

    public PlayerComponent(DataSourceState state) {
        this.state = state;
    }
}
