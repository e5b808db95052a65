package com.zensario.api.domain;

import com.zensario.model.Model;
import com.zensario.model.TableName;

/**
 * {@code API_KEY_LOG} 테이블의 모델입니다.
 */
@TableName(tableName = "API_KEY_LOG")
public class ApiKeyLog extends Model {

}
