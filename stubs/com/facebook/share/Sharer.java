// Stand-in for the Facebook SDK's sharer: holds the result type of a share.
package com.facebook.share;

public interface Sharer {

    class Result {
        private final String postId;

        public Result(String postId) {
            this.postId = postId;
        }

        /**
         * Null when the share gave no post id.
         */
        public String getPostId() {
            return postId;
        }

        @Override
        public String toString() {
            return "{Sharer.Result postId:" + postId + "}";
        }
    }
}
