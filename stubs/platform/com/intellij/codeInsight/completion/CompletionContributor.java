// Stand-in for the IntelliJ Platform: a language's completion (plugin.xml: completion.contributor).
package com.intellij.codeInsight.completion;

import com.intellij.patterns.ElementPattern;
import com.intellij.psi.PsiElement;
import com.intellij.util.ProcessingContext;
import java.util.ArrayList;
import java.util.List;

public abstract class CompletionContributor {
    private static final class Registration {
        final CompletionType type;
        final ElementPattern<? extends PsiElement> place;
        final CompletionProvider<CompletionParameters> provider;

        Registration(CompletionType type, ElementPattern<? extends PsiElement> place, CompletionProvider<CompletionParameters> provider) {
            this.type = type;
            this.place = place;
            this.provider = provider;
        }
    }

    private final List<Registration> registrations = new ArrayList<>();

    public final void extend(CompletionType type, ElementPattern<? extends PsiElement> place,
                             CompletionProvider<CompletionParameters> provider) {
        registrations.add(new Registration(type, place, provider));
    }

    /** Runs the providers registered with [extend] whose pattern takes the position. */
    public void fillCompletionVariants(CompletionParameters parameters, CompletionResultSet result) {
        for (Registration registration : registrations) {
            if (result.isStopped()) return;
            if (registration.type != null && registration.type != parameters.getCompletionType()) continue;
            ProcessingContext context = new ProcessingContext();
            if (registration.place.accepts(parameters.getPosition(), context)) {
                registration.provider.run(parameters, context, result);
            }
        }
    }
}
