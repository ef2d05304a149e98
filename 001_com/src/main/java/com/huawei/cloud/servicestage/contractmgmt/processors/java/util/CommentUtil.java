/*
 * Turns a Java member declaration into a block comment whose text is the member's pretty-printed
 * source, indented with spaces and without the member's own comment.
 */
package com.huawei.cloud.servicestage.contractmgmt.processors.java.util;

import com.github.javaparser.ast.body.BodyDeclaration;
import com.github.javaparser.ast.comments.BlockComment;
import com.github.javaparser.ast.comments.Comment;
import com.github.javaparser.printer.PrettyPrinterConfiguration;

public class CommentUtil {

    public static Comment createBlockComment(BodyDeclaration<?> bodyDeclaration) {
        // The clone's comment is removed, not the original's, so the caller's declaration keeps
        // its comment and the printed text holds only code.
        BodyDeclaration<?> commentBody = bodyDeclaration.clone();
        commentBody.removeComment();

        PrettyPrinterConfiguration config = new PrettyPrinterConfiguration();
        config.setIndentType(PrettyPrinterConfiguration.IndentType.SPACES);
        BlockComment blockComment = new BlockComment(commentBody.toString(config));
        return blockComment;
    }

}
