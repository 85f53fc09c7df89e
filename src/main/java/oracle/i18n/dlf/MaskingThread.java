package oracle.i18n.dlf;

/**
  * This class attempts to erase characters echoed to the console.
  */

class MaskingThread extends Thread {
  /**
   * Volatile so that stopMasking, called from the reading thread, is seen by the loop.
   */
  private volatile boolean stop;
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
      // True means keep masking; stopMasking clears it.
      stop = true;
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
