package kd.bos.param.service;

/**
 * Reads platform parameters; the platform around this library supplies it through
 * ServiceSvcFactory.
 */
public interface IParameterReaderService {
}
