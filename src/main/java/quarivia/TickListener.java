package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

// The window's 100 ms timer: each tick runs QuariviaTick.
class TickListener implements ActionListener {

    private QuariVia owner;

    TickListener(QuariVia owner) {
        this.owner = owner;
    }

    public void actionPerformed(ActionEvent e) {
        owner.QuariviaTick();
    }
}
