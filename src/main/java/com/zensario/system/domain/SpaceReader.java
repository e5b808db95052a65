package com.zensario.system.domain;

/**
 * 各データベースのテーブルとインデックスの容量を読み取り、バイト単位で提供する抽象クラス
 */
public abstract class SpaceReader {

    /**
     * 各データベースのテーブルとインデックスの容量を読み取る
     * @return データベースから読み取った容量の情報
     */
    public abstract SpaceSizes measure();
}
