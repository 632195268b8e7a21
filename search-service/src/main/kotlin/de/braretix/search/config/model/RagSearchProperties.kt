/*
 * Binds the `just.search.rag-search` settings that tune RAG retrieval: candidate pool size,
 * score-weighted sampling, BM25 boost, per-article caps, diversity, per-type weights, a quality
 * gate and content scope. Bean validation checks the annotated top-level ranges when the
 * properties are bound. `typeWeightsResolved` then runs once after construction, so a bad
 * type-weight map fails startup. Each later call recomputes the same normalized map from
 * `typeWeights`.
 */
package de.braretix.search.config.model

import de.braretix.search.business.ContentChunkService
import de.braretix.search.shared.model.SearchType
import jakarta.annotation.PostConstruct
import jakarta.validation.constraints.DecimalMax
import jakarta.validation.constraints.DecimalMin
import jakarta.validation.constraints.Min
import org.springframework.boot.context.properties.ConfigurationProperties
import org.springframework.validation.annotation.Validated

/** RAG 検索の調整。候補倍率・候補サンプリング重み・多様性ガード等。 */
@ConfigurationProperties(prefix = "just.search.rag-search")
@Validated
data class RagSearchProperties(
    /** RAG 用候補を `topK * candidateMultiplier` 個取得する係数。 */
    @Min(1) val candidateMultiplier: Int = 10,
    /** 上位何割の候補から `topK` をサンプリングするか。 */
    @DecimalMin("0.0") @DecimalMax("1.0")
    val recallCandidateFraction: Double = 0.3,
    /** 再ランキング用のサンプリングプール（候補）サイズの上限。 */
    @Min(0) val recallMaxCandidates: Int = 30,
    /**
     * サンプリング確率 = `score ** recallScoreWeight`。1.0 で cosine 比率そのまま（強調なし）、0.0 で全候補均等。
     */
    @DecimalMin("0.0") @DecimalMax("1.0")
    val recallScoreWeight: Double = 0.92,
    /**
     * クエリに BM25 強一致があった時、一致するチャンクのスコアに `(1 + bm25BoostWeight)` の倍率を掛ける。
     * 0.0 で無効化。
     */
    @DecimalMin("0.0") @DecimalMax("1.0")
    val bm25BoostWeight: Double = 0.25,
    /** `topK` に含める 1 記事あたりの上限件数。 */
    @Min(1) val maxPerDocument: Int = 2,
    /**
     * true なら、候補プールにチャンクを持つ記事を最小距離順に先に埋めて記事多様性を確保し、
     * 残枠をサンプリング結果で埋める。
     */
    val diversityFirst: Boolean = false,
    /** タイプ重み。値は相対比で、[SearchType] 名 → 重み。正の値のみ有効（合計で正規化）。 */
    val typeWeights: Map<String, Double> = mapOf(
        "WIKI_ARTICLE" to 0.5,
        "NEWS_POST" to 0.3,
        "DRIVE_FILE" to 0.2,
    ),
    val qualityCut: QualityCut = QualityCut(),
    val contentScope: ContentScopePolicy = ContentScopePolicy(),
) {
    /**
     * Settings for the optional quality gate. It keeps chunks near the best similarity and may
     * also cut at a natural gap between adjacent scores, while keeping at least `minKeep` chunks.
     */
    data class QualityCut(
        /** true なら品質ゲートを適用する。 */
        val enabled: Boolean = false,
        /** 主ゲート保持率: 最高類似度 `best` に対し `best * factor` 以上のチャンクだけ残す。 */
        val bestFactor: Double = 0.93,
        /** 副ゲート（自然断点）の隣接ギャップ最小値。null で無効。 */
        val gapThreshold: Double? = 0.0,
        /** ゲート適用後も残すチャンク数の下限。 */
        val minKeep: Int = 1,
    )

    /**
     * Settings for how much text surrounds each hit: the full article up to `maxDocumentChars`, or
     * the hit chunk plus neighbours within `neighborChunkRadius`.
     */
    data class ContentScopePolicy(
        /** true なら記事全文を選択肢として提供する。 */
        val allowFullDocument: Boolean = true,
        /** 記事全文として扱う最大文字数。 */
        val maxDocumentChars: Int = 12000,
        /** 1 件のヒットチャンクあたり前後 `radius` チャンクまで、文書順で含める。 */
        @Min(0) val neighborChunkRadius: Int = 1,
    )

    /**
     * [typeWeights] をバリデートし、`SearchType` 名解決 + 正値フィルタ + 合計正規化した結果を返す。
     *
     * バリデーション:
     *  - 空の設定を弾く（`IllegalStateException`）
     *  - 未知の `SearchType` 名を弾く（`IllegalStateException`）
     *  - 有効タイプのうち `ContentChunkService.TYPE_BUDGET_SEARCH_TYPES` 外のものを弾く
     *  - 正の合計を要求する
     */
    @PostConstruct
    fun typeWeightsResolved(): Map<SearchType, Double> {
        /**
         * An empty map would leave no type to search, so it is rejected before any name lookup.
         */
        if (typeWeights.isEmpty()) {
            throw IllegalStateException(
                "just.search.rag-search.type-weights must not be empty " +
                    "(at least one enabled type required)."
            )
        }
        // 未知の SearchType 名を弾く
        val byType = typeWeights.mapKeys { (k, _) ->
            try {
                // `valueOf` matches the exact enum name, so keys must use that name and casing,
                // such as `WIKI_ARTICLE`.
                SearchType.valueOf(k)
            } catch (e: IllegalArgumentException) {
                throw IllegalStateException(
                    "Unknown SearchType in just.search.rag-search.type-weights: '$k'. " +
                        "Valid values: ${SearchType.entries.joinToString { it.name }}",
                    e
                )
            }
        }
        /**
         * Weights of zero or below are dropped, so setting a type to 0.0 disables it rather than
         * failing.
         */
        val mapped = byType.filterValues { it > 0.0 }
        if (mapped.isEmpty()) {
            throw IllegalStateException(
                "just.search.rag-search.type-weights enables no types (all weights <= 0)."
            )
        }
        // タイプ別検索に対応していないタイプを弾く
        val unsupportedTypes = mapped.keys.filterNot {
            // Each enabled type must appear in this set, because weighting relies on
            // `searchNearestChunksByType` for every enabled type.
            it in ContentChunkService.TYPE_BUDGET_SEARCH_TYPES
        }
        check(unsupportedTypes.isEmpty()) {
            "just.search.rag-search.type-weights enables type(s) ${unsupportedTypes.joinToString { it.name }} " +
                "that have no partial HNSW index and cannot be searched by " +
                "ContentChunkService#searchNearestChunksByType. " +
                "Supported types: ${ContentChunkService.TYPE_BUDGET_SEARCH_TYPES.joinToString { it.name }}"
        }
        /**
         * After the positive filter the sum is greater than zero whenever at least one weight is
         * kept.
         */
        val sum = mapped.values.sum()
        check(sum > 0.0) {
            "Sum of enabled just.search.rag-search.type-weights must be > 0. Got: $sum"
        }
        /**
         * Dividing by the sum makes the weights add up to 1. The defaults 0.5, 0.3 and 0.2 sum to
         * 1.0 and stay unchanged, while {WIKI_ARTICLE: 2, NEWS_POST: 1} becomes about 0.667 and
         * 0.333.
         */
        return mapped.mapValues { (_, w) -> w / sum }
    }
}
