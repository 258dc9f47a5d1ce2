package com.galvetec.core;

/**
 * エラー一覧
 */
public class Error {
    /** 成功 */
    public static final int MORPHO_OK = 0;
    /** その他のエラーの場合 */
    public static final int MORPHO_ERROR_GENERAL      = 0x80000000;
    /** 状態エラー */
    public static final int MORPHO_ERROR_STATE        = 0x80000002;
    /** 無効な引数、未セットの引数があった場合 */
    public static final int MORPHO_ERROR_PARAM        = 0x80000001;
    /** ファイルアクセス失敗など */
    public static final int MORPHO_ERROR_IO           = 0x80000008;
    /** メモリ確保失敗 */
    public static final int MORPHO_ERROR_MALLOC       = 0x80000004;
    /** サポート外の機能を利用しようとした場合 */
    public static final int MORPHO_ERROR_UNSUPPORTED  = 0x80000010;
    /** 不明なエラー */
    public static final int MORPHO_ERROR_UNKNOWN      = 0xC0000000;
    /** 処理実行可能 */
    public static final int MORPHO_DOPROCESS          = 1;
}
