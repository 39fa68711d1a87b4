/*
 * Filters on the account banks (bd_accountbanks) that an organization holds.
 */
package kd.tmc.fbp.common.helper;

import kd.bos.orm.query.QFilter;

public class TmcAccountHelper {

    /**
     * 获取组织所持有银行账户的过滤条件
     *
     * @param orgId 组织id
     * @return 账户的company等于该组织
     */
    public static QFilter getAccountBankFilterByOrg(long orgId) {
        return new QFilter("company", "=", orgId);
    }
}
