/*
 * Menu entry that, when executed, copies its difficulty byte into the static Cell.difficulty and
 * then asks the current view to refresh.
 */
package unnamed;

public final class DifficultyItem extends Command {
    private byte difficulty;

    public DifficultyItem(String label, byte difficulty) {
        super(label);
        this.difficulty = difficulty;
    }

    public final void execute() {
        Cell.difficulty = this.difficulty;
        Game.instance.currentView.handleAction(Actions.REFRESH);
    }
}
