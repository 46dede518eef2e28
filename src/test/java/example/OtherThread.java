package example;

/** Runs a traced call, start to finish, on a thread of its own. */
public final class OtherThread {
  private OtherThread() {}

  public static void call(final CtgAgentExample host, final Object target, final String method, final Object... args) throws Exception {
    final Exception[] failure = new Exception[1];
    Thread thread = new Thread(new Runnable() {
      public void run() {
        try {
          host.call(target, method, args);
        } catch (Exception e) {
          failure[0] = e;
        }
      }
    });
    thread.start();
    thread.join();
    if (failure[0] != null) {
      throw failure[0];
    }
  }
}
