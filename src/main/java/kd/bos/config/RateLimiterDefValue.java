package kd.bos.config;

/**
 * 限流默认值的提供者
 */
public interface RateLimiterDefValue {

	/**
	 * Returns the factory's shared RateLimiterDefValueImpl.
	 */
	public static RateLimiterDefValue get() {
		return RateLimiterDefValueFactory.get();
	}
	
	/**
	 * 返回默认值
	 * @param key 限流配置项
	 * @param def RateLimiterDefValue.properties中key对应的值，未定义时为0
	 * @return 默认值
	 */
	int getDefValue(String key, int def);
}
