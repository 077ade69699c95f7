#!/usr/bin/env perl
# Copies one res/ folder, rewritten so that Debian's aapt v1 (Android 10, API 29 framework) links it.
# usage: aapt1-compat.pl <framework attr names file> <src res dir> <dest res dir> <file that collects local attr names>
# Rules: 1 drop -vNN folders with NN > 29; 2 <id> tags -> <item type="id">;
# 3 no format= on <attr name="android:..">; 4 inline @macro/x and drop <macro>; 5 android:X unknown to
# API 29: styleable attr -> local attr android_X, style item / XML attribute dropped; 6 ="@id/ -> ="@+id/
# outside values; 7 <dimen> fractions -> <item type="dimen">; 8 <font> values -> <item type="font">.
use strict;
use warnings;
use File::Find;
use File::Path qw(make_path);
use File::Basename;

my ($attrs_file, $src, $dst, $local_attrs) = @ARGV;
my %known;
open(my $af, '<', $attrs_file) or die "$attrs_file: $!";
while (<$af>) { chomp; $known{$_} = 1; }
close $af;

my (%count, @files);
find({ no_chdir => 1, wanted => sub { push @files, $File::Find::name if -f $_ } }, $src);

# rule 4: collect macros first
my %macro;
for my $f (@files) {
    next unless $f =~ m{/values[^/]*/[^/]+\.xml$};
    my $t = slurp($f);
    while ($t =~ m{<macro\s+name="([^"]+)"\s*>(.*?)</macro>}gs) { $macro{$1} = $2; }
}
sub expand {
    my ($v, $depth) = @_;
    return $v if $depth > 10;
    $v =~ s{\@macro/([\w.]+)}{exists $macro{$1} ? expand($macro{$1}, $depth + 1) : "\@macro/$1"}ge;
    return $v;
}

my %styleable_local;
for my $f (@files) {
    my $rel = substr($f, length($src) + 1);
    my ($dir) = split m{/}, $rel;
    if ($dir =~ /-v(\d+)(-|$)/ && $1 > 29) { $count{"dropped files in -v$1 folders"}++; next; }
    my $out = "$dst/$rel";
    make_path(dirname($out));
    if ($f !~ /\.xml$/) { system('cp', $f, $out) == 0 or die "cp $f"; next; }
    my $t = slurp($f);
    my $values = $dir =~ /^values/;
    if ($values) {
        $count{'<id> tags rewritten'} += ($t =~ s{<id\s+name="([^"]+)"\s*/>}{<item type="id" name="$1"/>}g);
        $count{'<id> tags rewritten'} += ($t =~ s{<id\s+name="([^"]+)"\s*>\s*</id>}{<item type="id" name="$1"/>}g);
        $count{'format removed from android: attrs'} += ($t =~ s{(<attr\s+name="android:[^"]+")\s+format="[^"]*"}{$1}g);
        $count{'format removed from android: attrs'} += ($t =~ s{<attr\s+format="[^"]*"\s+(name="android:[^"]+")}{<attr $1}g);
        $count{'<font> values made <item type="font">'} += ($t =~ s{<font\s+name="([^"]+)"\s*>([^<]*)</font>}{<item type="font" name="$1">$2</item>}g);
        $count{'<macro> definitions removed'} += ($t =~ s{\s*<macro\s+name="[^"]+"\s*>.*?</macro>}{}gs);
        $count{'<dimen> fractions made <item type="dimen">'} +=
            ($t =~ s{<dimen\s+name="([^"]+)"\s*>\s*(-?[\d.]+%p?)\s*</dimen>}{<item name="$1" type="dimen">$2</item>}g);
        # rule 5 in declare-styleables and styles
        $t =~ s{(<declare-styleable\b.*?</declare-styleable>)}{styleable($1)}gse;
        $t =~ s{(\s*<item\s+name="android:(\w+)"[^>]*>[^<]*</item>)}{$known{$2} ? $1 : do { $count{'style items with android attrs unknown to API 29 dropped'}++; '' }}ge;
    } else {
        $count{'@id/ forward references made @+id/'} += ($t =~ s{="\@id/}{="\@+id/}g);
        $t =~ s{\s+android:(\w+)="[^"]*"}{$known{$1} || $1 eq '' ? $& : do { $count{'XML attributes unknown to API 29 dropped'}++; '' }}ge;
    }
    if (%macro && $t =~ /\@macro\//) {
        my $n = () = $t =~ /\@macro\//g;
        $count{'@macro references inlined'} += $n;
        $t = expand($t, 0);
    }
    open(my $o, '>', $out) or die "$out: $!";
    print $o $t;
    close $o;
}
if (%styleable_local) {
    open(my $o, '>>', $local_attrs) or die "$local_attrs: $!";
    print $o "$_\n" for sort keys %styleable_local;
    close $o;
    print "aapt1-compat: styleable attrs renamed android:X -> android_X: ", join(',', sort keys %styleable_local), "\n";
}
printf "aapt1-compat: %-55s %d\n", $_, $count{$_} for sort keys %count;

sub styleable {
    my ($s) = @_;
    $s =~ s{<attr\s+name="android:(\w+)"\s*/>}{$known{$1} ? $& : do { $styleable_local{$1} = 1; "<attr name=\"android_$1\"/>" }}ge;
    return $s;
}

sub slurp {
    my ($f) = @_;
    open(my $h, '<', $f) or die "$f: $!";
    local $/;
    my $t = <$h>;
    close $h;
    return $t;
}
