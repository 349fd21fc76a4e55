// Stand-in for one group of web hosts (a Site class per group), used by tests and the start command.
package m20.bgm.stubs;

/** StandIn asks sites in order; the first that serves the host and answers non-null wins. */
public interface Site {
  boolean serves(String host, int port);

  /** Returns null to pass the request on to the next site that serves the host. */
  Answer answer(Req r) throws Exception;
}
