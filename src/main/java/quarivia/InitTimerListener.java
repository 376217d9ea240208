package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class InitTimerListener implements ActionListener {
    
    private QuariVia owner;


    InitTimerListener(QuariVia owner) {
        super();
        this.owner = owner;

    }


    public void actionPerformed(ActionEvent e) {

	    // exit if startup already done
	    if( owner.inittimerdone > 2 ) return;

	    // mark startup as done
	    owner.inittimerdone = 3;


	    // call post start-up routine
	    owner.AfterStart(false);


	    // re-check display name when flagged
	    if( owner != null && owner.common.displayNameCheckPending ) {
		    // The flag is cleared before the check, so one request causes exactly one re-check.
		    owner.common.displayNameCheckPending = false;
		    owner.checkdisplayname();
	    }

    }

}
