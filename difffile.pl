#!/usr/bin/perl
# perl difffile.pl <new file> <old file>
# Prints on one line the lines only in the new file (added) and those only in the old one (deleted).
use strict;
use warnings;

sub readLines {
    my ($path) = @_;
    open(my $in, '<:encoding(UTF-8)', $path) or die "cannot read $path\n";
    my @lines = grep { $_ ne '' } map { s/\r?\n$//r } <$in>;
    close($in);
    return @lines;
}

my ($newFile, $oldFile) = @ARGV;
die "usage: perl difffile.pl <new file> <old file>\n" unless defined $oldFile;
my @new = readLines($newFile);
my @old = readLines($oldFile);
my %inOld = map { $_ => 1 } @old;
my %inNew = map { $_ => 1 } @new;
my @added = grep { !$inOld{$_} } @new;
my @deleted = grep { !$inNew{$_} } @old;
binmode(STDOUT, ':encoding(UTF-8)');
print "added: " . join(", ", @added) . "; deleted: " . join(", ", @deleted) . "\n";
