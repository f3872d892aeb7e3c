// Stand-in for the host's UI service: messages for the user go to standard output.
package liquibase.ui;

public class UIService {
    public void sendMessage(String message) {
        System.out.println(message);
    }
}
