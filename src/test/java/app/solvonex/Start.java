/*
 * The start: runs Vakt on the Robolectric phone of Phone and plays the lines given in the "type"
 * property, separated by "|": each line is typed into Main's field and submitted, except
 * "tap:TEXT" (tap what shows TEXT), "hold:TEXT" (long press), "enter:TEXT" (type into the dialog
 * on screen), "hear:TEXT" (the speech recognizer hears TEXT), "wait:MINUTES", "back" and "home".
 * After each line it prints the screen and the intents started for other apps. The "lang"
 * property sets the device language (en or ru).
 *   mvn -q test -Dtest=Start -Dtype='/help'
 */
package app.solvonex;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void run() throws Exception {
        Locale.setDefault(new Locale(System.getProperty("lang", "en")));
        Phone phone = new Phone().start();
        System.out.println("== Vakt\n" + phone.screen());
        String lines = System.getProperty("type", "");
        for (String line : lines.isEmpty() ? new String[0] : lines.split("\\|")) {
            int seen = phone.outside.size();
            String arg = line.substring(line.indexOf(':') + 1);
            if (line.startsWith("tap:")) phone.tap(arg);
            else if (line.startsWith("hold:")) phone.hold(arg);
            else if (line.startsWith("enter:")) phone.enter(arg);
            else if (line.startsWith("hear:")) phone.hear(arg);
            else if (line.startsWith("wait:")) phone.wait(Duration.ofMinutes(Long.parseLong(arg)));
            else if (line.equals("back")) phone.back();
            else if (line.equals("home")) phone.home();
            else phone.type(line);
            System.out.println("== " + line);
            for (int i = seen; i < phone.outside.size(); i++) System.out.println("[started] " + phone.outside.get(i).toUri(0));
            System.out.print(phone.screen());
        }
    }
}
