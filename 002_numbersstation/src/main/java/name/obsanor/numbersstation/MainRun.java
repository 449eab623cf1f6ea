/*
 * Entry point that forwards the command-line arguments unchanged to Main.main.
 */
package name.obsanor.numbersstation;

public class MainRun {

    public static void main(String[] args) {
        Main.main(args);
    }
}
