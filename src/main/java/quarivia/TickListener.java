package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

// The window's 100 ms timer: each tick runs QuariviaTick. A settings start makes a new one; the older stops.
class TickListener implements ActionListener {

    private QuariVia owner;

    TickListener(QuariVia owner) {
        this.owner = owner;
        // Constructing makes this the current listener, so the older timer stops itself on its
        // next tick.
        owner.ticklistener = this;
    }

    public void actionPerformed(ActionEvent e) {
        // A superseded listener stops its own timer instead of running the tick.
        if (owner.ticklistener != this) {
            ((javax.swing.Timer) e.getSource()).stop();
            return;
        }
        owner.QuariviaTick();
    }
}
