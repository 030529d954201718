// Stand-in for the game Blood Descent, which is another program and not in this repository.
// Built into a release as BloodDescent.jar, it prints the values the launcher started it with
// (GameRunner sends them to logs/game.log), stays alive a few seconds, since the launcher window
// checks 2.5 s after the start that the game still runs, and exits with 0.
public final class Game {
    public static void main(String[] args) throws InterruptedException {
        System.out.println("Blood Descent (stand-in) bd.launcher=" + System.getProperty("bd.launcher")
                + " bd.api=" + System.getProperty("bd.api")
                + " bd.allowInsecure=" + System.getProperty("bd.allowInsecure"));
        Thread.sleep(5000);
    }
}
