/*
 * A target application: it stands in for the SWT application the agent is loaded into.
 * A shell with a button, a text field and a list; the button copies its text into the field.
 */
package target;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class SwtTarget extends Composite {
    public final Button button;
    public final Text field;
    public final List list;

    public SwtTarget(Composite parent) {
        super(parent, SWT.NONE);
        setLayout(new FillLayout(SWT.VERTICAL));
        button = new Button(this, SWT.PUSH);
        button.setText("Press");
        button.setData("org.eclipse.e4.ui.css.id", "press");
        field = new Text(this, SWT.BORDER);
        field.setText("text");
        list = new List(this, SWT.BORDER);
        list.setItems("one", "two", "three");
        button.addListener(SWT.Selection, e -> field.setText(button.getText()));
    }

    /** Opens the window on a UI thread of its own, as an application's main thread would, and returns its shell. */
    public static Shell start() throws Exception {
        CompletableFuture<Shell> shown = new CompletableFuture<>();
        Thread ui = new Thread(() -> run(shown), "swt-ui");
        ui.setDaemon(true);
        ui.start();
        return shown.get(30, TimeUnit.SECONDS);
    }

    static void run(CompletableFuture<Shell> shown) {
        Display display = new Display();
        Shell shell = new Shell(display);
        shell.setText("SWT target");
        shell.setLayout(new FillLayout());
        new SwtTarget(shell);
        shell.setSize(320, 240);
        shell.open();
        shown.complete(shell);
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) display.sleep();
        }
        display.dispose();
    }

    public static void main(String[] args) {
        run(new CompletableFuture<>());
    }
}
