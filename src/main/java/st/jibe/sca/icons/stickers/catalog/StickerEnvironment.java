/*
 * Selects the string resource ids for the sticker catalog URL, the API URL and the API token for
 * each environment. Only PRODUCTION overrides the API URL and token; TEST and BETA share the
 * default test values.
 */
package st.jibe.sca.icons.stickers.catalog;

import st.jibe.sca.R;

public enum StickerEnvironment {
	TEST {
		@Override
		public int getCatalogUrlResId() {
			return R.string.sticker_test_catalog_url;
		}
	},
	BETA {
		@Override
		public int getCatalogUrlResId() {
			return R.string.sticker_beta_catalog_url;
		}
	},
	PRODUCTION {
		@Override
		public int getCatalogUrlResId() {
			return R.string.sticker_catalog_url;
		}

		@Override
		public int getApiUrlResId() {
			return R.string.swyft_api_prod_url;
		}

		@Override
		public int getApiTokenResId() {
			return R.string.swyft_api_token_prod;
		}

	};

	public abstract int getCatalogUrlResId();
	public int getApiUrlResId() {
		return R.string.swyft_api_test_url;
	}
	public int getApiTokenResId() {
		return R.string.swyft_api_token_test;
	}

	/**
	 * Maps by declaration order: 0 is TEST, 1 is BETA and 2 is PRODUCTION. Any other index throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static StickerEnvironment fromIndex(int index) {
		return StickerEnvironment.values()[index];
	}
}
