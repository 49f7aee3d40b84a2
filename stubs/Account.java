/**
 * Stand-in for the phone shop's account API, which the trial build is not signed against: the
 * build compiles against this class and finds no signed-in user.
 */
public final class Account {
  /** Name of the signed-in shop user; null, as nobody is signed in. */
  public String getUser() {
    return null;
  }
}
