-- Schema of the search service, created at start (spring.sql.init).
CREATE EXTENSION IF NOT EXISTS vector;

CREATE TABLE IF NOT EXISTS solr_document_visibility (
    id                           text PRIMARY KEY,
    type                         text        NOT NULL,
    app                          text,
    visible_by_parent_id         text,
    direct_parent_id             text,
    visible_for_roles            text[]      NOT NULL DEFAULT '{}',
    restricted_visible_for_roles text[]      NOT NULL DEFAULT '{}',
    use_restricted_visibility    boolean,
    tenant_id                    uuid,
    visibility_recalc_pending    boolean     NOT NULL DEFAULT false,
    archive_date                 timestamptz,
    own_archive_date             timestamptz,
    created_at                   timestamptz NOT NULL,
    updated_at                   timestamptz NOT NULL
);
CREATE INDEX IF NOT EXISTS solr_document_visibility_visible_by_parent_idx ON solr_document_visibility (visible_by_parent_id);
CREATE INDEX IF NOT EXISTS solr_document_visibility_direct_parent_idx ON solr_document_visibility (direct_parent_id);
CREATE INDEX IF NOT EXISTS solr_document_visibility_tenant_idx ON solr_document_visibility (tenant_id);

-- One row per chunk of a document's content; embedding stays null until the embedding worker fills it
-- (384 is the width of the E5 small model).
CREATE TABLE IF NOT EXISTS content_chunk (
    id          uuid PRIMARY KEY,
    document_id text        NOT NULL,
    chunk_index integer     NOT NULL,
    content     text        NOT NULL,
    content_md5 text        NOT NULL,
    embedding   vector(384),
    type        text,
    created_at  timestamptz NOT NULL,
    updated_at  timestamptz NOT NULL,
    UNIQUE (document_id, chunk_index)
);
-- The partial HNSW indexes the per-type nearest-chunk search uses.
CREATE INDEX IF NOT EXISTS content_chunk_drive_file_hnsw ON content_chunk USING hnsw (embedding vector_cosine_ops) WHERE type = 'DRIVE_FILE';
CREATE INDEX IF NOT EXISTS content_chunk_news_post_hnsw ON content_chunk USING hnsw (embedding vector_cosine_ops) WHERE type = 'NEWS_POST';
CREATE INDEX IF NOT EXISTS content_chunk_wiki_article_hnsw ON content_chunk USING hnsw (embedding vector_cosine_ops) WHERE type = 'WIKI_ARTICLE';

CREATE TABLE IF NOT EXISTS tenant_content_chunk_config (
    tenant_id      uuid PRIMARY KEY,
    ai_app_enabled boolean     NOT NULL,
    created_at     timestamptz NOT NULL,
    updated_at     timestamptz NOT NULL
);
