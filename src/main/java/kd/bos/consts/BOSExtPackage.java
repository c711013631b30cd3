package kd.bos.consts;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.utils.StringUtils;

/**
 * The installed extension packages.
 */
public class BOSExtPackage {
    private BOSExtPackage() {
    }

    /**
     * The package numbers in system property "bos.extpackages" (comma separated), else the
     * platform's own package.
     */
    public static List<String> getExtPackageNumbers() {
        List<String> numbers = new ArrayList<>();
        for (String number : System.getProperty("bos.extpackages", "BOS").split(",")) {
            if (StringUtils.isNotBlank(number)) {
                numbers.add(number.trim());
            }
        }
        return numbers;
    }
}
