package kd.bos.org.api;

/**
 * The organisation service, handed in by the caller.
 */
public interface IOrgService {

    long getRootOrgId();
}
