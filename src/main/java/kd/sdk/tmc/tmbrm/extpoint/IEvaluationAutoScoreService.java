/*
 * Extension point of an auto-score scheme scored by plug-in: the scheme's plugin names a class
 * implementing it, which is called once per task row.
 */
package kd.sdk.tmc.tmbrm.extpoint;

import java.math.BigDecimal;

import kd.sdk.tmc.tmbrm.extpoint.bean.AutoScoreReq;

public interface IEvaluationAutoScoreService {

    /**
     * 自动评分
     *
     * @param req 评分请求
     * @return 评分
     */
    BigDecimal autoScore(AutoScoreReq req);
}
