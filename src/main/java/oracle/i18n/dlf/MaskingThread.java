package oracle.i18n.dlf;

/**
  * This class attempts to erase characters echoed to the console.
  */

class MaskingThread extends Thread {
  /**
   * Volatile so that stopMasking, called from the reading thread, is seen by the loop. True means
   * keep masking; it is on from construction, so a stopMasking that comes before run() holds.
   */
  private volatile boolean stop = true;
  private char echochar = '*';

  /**
   *@param prompt The prompt displayed to the user
   */
  public MaskingThread(String prompt) {
    System.out.print(prompt);
  }

  /**
   * Begin masking until asked to stop.
   */
  public void run() {

    int priority = Thread.currentThread().getPriority();
    Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

    try {
      while(stop) {
        // Backspace then '*' overwrites the last echoed character, about once a millisecond.
        System.out.print("\b" + echochar);
        try {
          // attempt masking at this rate
          Thread.currentThread().sleep(1);
        } catch (InterruptedException iex) {
          Thread.currentThread().interrupt();
          return;
        }
      }
    } finally {// restore the original priority
      Thread.currentThread().setPriority(priority);
    }
  }

  /**
   * Instruct the thread to stop masking.
   */
  public void stopMasking() {
    this.stop = false;
  }
}
